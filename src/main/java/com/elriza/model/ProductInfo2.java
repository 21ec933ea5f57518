/*
 * Holds one product under two sets of getter names: the JSON-style getters such as getFpid and
 * getMaxDate, and aliases such as getProductId and getDays that read the same fields. Values come
 * through the thirteen-argument constructor; only startTime and buyable can change afterward, and
 * the constructor never sets buyable, so it starts false.
 */
package com.elriza.model;

/**
 * One product of index/dynamicProductInformation.do. AllProductActivity reads it under the
 * JSON names, ProductListFragment under its own.
 */
public class ProductInfo2 {
    private double memberRates;
    private double vipYearRates;
    private int fpid;
    private String productName;
    private int investmentMoney;
    private int maxDate;
    private int changeState;
    private int productsState;
    private int isSkill;
    private double investmentPro;
    private String startTime;
    private String endTime;
    /**
     * start is a separate field from productsState; getProductState reads start, while
     * getProductType reads productsState.
     */
    private int start;
    /**
     * Stored only through setBuyable; it is not one of the constructor arguments.
     */
    private boolean buyable;

    /**
     * Ints and doubles are interleaved, so a swapped pair of same-typed arguments such as maxDate
     * and changeState compiles silently.
     */
    public ProductInfo2(double memberRates, double vipYearRates, int fpid, String productName, int investmentMoney, int maxDate, int changeState, int productsState, int isSkill, double investmentPro, String startTime, String endTime, int start) {
        this.memberRates = memberRates;
        this.vipYearRates = vipYearRates;
        this.fpid = fpid;
        this.productName = productName;
        this.investmentMoney = investmentMoney;
        this.maxDate = maxDate;
        this.changeState = changeState;
        this.productsState = productsState;
        this.isSkill = isSkill;
        this.investmentPro = investmentPro;
        this.startTime = startTime;
        this.endTime = endTime;
        this.start = start;
    }

    public double getMemberRates() {
        return memberRates;
    }

    public double getVipYearRates() {
        return vipYearRates;
    }

    public int getFpid() {
        return fpid;
    }

    public String getProductName() {
        return productName;
    }

    public int getInvestmentMoney() {
        return investmentMoney;
    }

    public int getMaxDate() {
        return maxDate;
    }

    public int getChangeState() {
        return changeState;
    }

    public int getProductsState() {
        return productsState;
    }

    public int getIsSkill() {
        return isSkill;
    }

    public double getInvestmentPro() {
        return investmentPro;
    }

    public String getStartTime() {
        return startTime;
    }

    /**
     * startTime can be replaced after construction, unlike the other constructor-fed fields.
     */
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getStart() {
        return start;
    }

    public boolean isBuyable() {
        return buyable;
    }

    public void setBuyable(boolean buyable) {
        this.buyable = buyable;
    }

    /**
     * Aliases from here down return the existing fields unchanged, so both naming schemes always
     * agree: for example, getLeftMoney returns investmentMoney and getFlashSaleFlag returns
     * isSkill.
     */
    public double getRate() {
        return memberRates;
    }

    public double getVipRate() {
        return vipYearRates;
    }

    public int getProductId() {
        return fpid;
    }

    public int getLeftMoney() {
        return investmentMoney;
    }

    public int getDays() {
        return maxDate;
    }

    public int getConversionState() {
        return changeState;
    }

    public int getProductType() {
        return productsState;
    }

    public int getFlashSaleFlag() {
        return isSkill;
    }

    public double getProgress() {
        return investmentPro;
    }

    public int getProductState() {
        return start;
    }
}
