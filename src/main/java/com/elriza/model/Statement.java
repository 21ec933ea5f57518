package com.elriza.model;

/**
 * Element type of CouponThreeFragment's statements list, which nothing fills or reads.
 */
public class Statement {
}
