/*
 * SAX handler that builds a province, city and district tree from area XML. startElement creates a
 * fresh model on each opening tag, and endElement attaches it to its parent on the closing tag.
 * The three current-model fields carry state between those callbacks, so districts must nest
 * inside cities and cities inside provinces. getProvinceList gives the full list only after
 * parsing ends.
 */
package com.elriza.utils;

import com.elriza.model.City;
import com.elriza.model.District;
import com.elriza.model.ProvinceModel;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * xml解析器
 */
public class AreaXmlHandler extends DefaultHandler {

	private List<ProvinceModel> provinceList = new ArrayList<ProvinceModel>();// 省份

	ProvinceModel provinceModel = new ProvinceModel();

	City cityModel = new City();

	District districtModel = new District();

	public AreaXmlHandler() {
		super();
	}

	public List<ProvinceModel> getProvinceList() {
		return provinceList;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {
		// Elements are matched by qualified name and attributes by position: index 0 is the name
		// for all three, and index 1 is the district code, so attribute order in the XML matters.
		if (qName.equals("province")) {
			provinceModel = new ProvinceModel();
			provinceModel.setName(attributes.getValue(0));
			provinceModel.setCityList(new ArrayList<City>());
		} else if (qName.equals("city")) {
			cityModel = new City();
			cityModel.setName(attributes.getValue(0));
			cityModel.setDistrictList(new ArrayList<District>());
		} else if (qName.equals("district")) {
			districtModel = new District();
			districtModel.setName(attributes.getValue(0));
			districtModel.setCode(attributes.getValue(1));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (qName.equals("district")) {
			cityModel.getDistrictList().add(districtModel);
		} else if (qName.equals("city")) {
			provinceModel.getCityList().add(cityModel);
		} else if (qName.equals("province")) {
			provinceList.add(provinceModel);
		}
	}
}
