/*
 * Turns an XML hotlist document (hotlist, then city, then a type element, then item) into a flat
 * list of HotSpotTrafficInfo records. Each record carries the item's id and name, the name of its
 * enclosing type element, and the city's adcode and name. Three independent entry points do this
 * job with DOM, SAX (through the nested XMLContentHandler) and pull parsing. Each closes the given
 * stream in finally and returns null when an exception is caught. The DOM path accepts any element
 * under city as a type, while the SAX and pull paths read GBK and accept only hotroads and
 * business, tracking nesting with boolean flags.
 */
package com.plugin.sdcardapk.newrttc;

import android.content.Context;
import android.util.Xml;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;

public class XmlParser {
	
	/**
	 * 采用DOM方式解析XML
	 */
	public static List<HotSpotTrafficInfo> parseXMLbyDOM(Context context, InputStream is) {
		List<HotSpotTrafficInfo> hotSpotList = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			// 通过DocumentBuilder来实例化Document对象
			Document dom = builder.parse(is);
			
			// 获得根节点
			Element root = dom.getDocumentElement();
			
			// XML根节点下是否包含有hotlist节点
			NodeList hotlistList = root.getElementsByTagName("hotlist");
			// getElementsByTagName searches all descendants, so a hotlist at any depth counts, and
			// only the first one found is used.
			if (hotlistList == null || hotlistList.getLength() == 0) {
				Toast.makeText(context, "Unable to find 'hotlist' Node!", Toast.LENGTH_LONG).show();
				return null;
			} else {
				hotSpotList = new ArrayList<HotSpotTrafficInfo>();
				
				// hotlist节点
				Element hotList = (Element)hotlistList.item(0);
				
				/*********************************/
				/** 获取所有的城市节点列表 **/
				/*********************************/
				NodeList cityList = hotList.getElementsByTagName("city");
				// Cities are collected at any depth below the hotlist, not only as its direct
				// children.
				int cityCount = cityList.getLength(); // 获取城市节点个数
				for (int i = 0; i < cityCount; i++) {
					// 获取每一个城市Node
					Element city = (Element)cityList.item(i);
					
					// 获得城市代码
					String adminCode = city.getAttribute("adcode");
					
					// 获得城市名称
					String cityName = city.getAttribute("name");
					
					/*********************************/
					/** 获取每个城市下属所有类型子节点 **/
					/*********************************/
					NodeList hotSpotTypeNodeList = city.getChildNodes();
					int hotSpotTypeCount = hotSpotTypeNodeList.getLength(); // 获取类型子节点个数
					for (int j = 0; j < hotSpotTypeCount; j++) {
						Node node = hotSpotTypeNodeList.item(j);
						// getChildNodes also returns text and whitespace nodes, so only element
						// children are taken as type nodes; the type is the element's own tag
						// name, so a hotroads child gives the type "hotroads".
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element hotSpotTypeElement = (Element)node;
							// 获取类型节点名称
							String hotSpotType = hotSpotTypeElement.getNodeName();
							/*********************************/
							/** 获取每个类型子节点下面所有的item节点列表 **/
							/*********************************/
							NodeList hotSpotNodeList = hotSpotTypeElement.getElementsByTagName("item");
							// For example, a city holding a hotroads element with two items and a
							// business element with one item yields three records, two typed
							// hotroads and one typed business, all sharing that city's adcode and
							// name.
							int hotSpotCount = hotSpotNodeList.getLength(); // 获取item节点个数
							for (int k = 0; k < hotSpotCount; k++) {
								HotSpotTrafficInfo hotSpot = new HotSpotTrafficInfo();
								
								// 获得每一个类型节点下item节点
								Element hotSpotElement = (Element)hotSpotNodeList.item(k);
								// 为每一个信息采集点设置属性信息
								hotSpot.setHotSpotId(hotSpotElement.getAttribute("id")); // id
								// DOM getAttribute returns an empty string, not null, when the
								// attribute is absent, so records from this path never hold null
								// ids or names.
								hotSpot.setHotSpotName(hotSpotElement.getAttribute("name")); // name
								hotSpot.setHotSpotType(hotSpotType); // 类型
								// 设置城市信息
								hotSpot.setAdminCode(adminCode); // 城市代码
								hotSpot.setCityName(cityName); // 城市名称
								// 全部添加到队列中
								hotSpotList.add(hotSpot);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse or cast failure discards the records gathered so far, so callers get
			// either the full list or null.
			hotSpotList = null;
		} finally {
			// The finally block also runs after the early return for a missing hotlist, so the
			// stream is closed on every path and cannot be reused by the caller.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return hotSpotList;
	}
	
	/**
	 * 采用SAX方式解析XML
	 */
	public static List<HotSpotTrafficInfo> parseXMLbySAX(InputStream is) {
		List<HotSpotTrafficInfo> hotSpotList = null;
		try {
			// 实例化一个文档构建器工厂
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes the reader fill localName, which the handler matches on;
			// without it localName may arrive empty and no tag would match.
			factory.setNamespaceAware(true);
			// 通过文档构建器工厂获取一个文档构建器
			SAXParser saxParser = factory.newSAXParser();
			// 获取XMLReader
			XMLReader xmlReader = saxParser.getXMLReader();
			// 创建一个文档处理器
			XMLContentHandler handler = new XMLContentHandler();
			// 将文档处理器赋值给XMLReader
			xmlReader.setContentHandler(handler);
			// 开始SAX解析XML
			InputStreamReader isr = new InputStreamReader(is,"GBK");
			// Because a Reader is supplied, the bytes are decoded as GBK whatever encoding the XML
			// declaration names.
			xmlReader.parse(new InputSource(isr));
			// The handler's list is created in startDocument and is read only after parse returns;
			// on an exception this assignment is skipped, so null is returned.
			hotSpotList = handler.getHotSpotList();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return hotSpotList;
	}
	/**
	 * 基于PULL解析XML
	 */
	public static List<HotSpotTrafficInfo> parseXMLbyPULL(InputStream is) {
	    List<HotSpotTrafficInfo> hotSpotList = null;
		HotSpotTrafficInfo hotSpot = null;
		// Each flag is set when its start tag is seen and cleared on the matching end tag, without
		// counting depth, so records are built only while hotlist, city and a type element are all
		// open.
		boolean intoHotListTag = false;
		boolean intoCityTag = false;
		boolean intoTypeTag = false;
		//city节点下的两个属性
		String mAdminCode = null;
		String mCityName = null;
		//item的上级节点名称
		String mHotSpotType = null;
		
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例 
		try {
			// The encoding is passed explicitly so the pull parser decodes the stream as GBK.
			parser.setInput(is, "gbk");  //设置输入流 
		    int eventType = parser.getEventType();//产生第一个事件 
		    while(eventType!=XmlPullParser.END_DOCUMENT){//只要不是文档结束事件 
		    	switch(eventType) {
		    		case XmlPullParser.START_DOCUMENT://判断当前事件是否是文档开始事件 
		    			// The first event, read by getEventType before any next call, is
		    			// START_DOCUMENT, so the list exists before any START_TAG handling.
		    			hotSpotList = new ArrayList<HotSpotTrafficInfo>();//初始化ArrayList对象
		    			break; 
		    		case XmlPullParser.START_TAG: //判断当前事件是否是标签元素开始事件
		    			String tagName = parser.getName(); //获取节点名称：如hotlist、city、item
		    			if (tagName.equals("hotlist")) {//是hotlist节点 
		    				intoHotListTag = true;
		    			}
		    			// A city is recognised only after a hotlist has opened; getAttributeValue
		    			// returns null for a missing adcode or name.
		    			if (tagName.equals("city") && intoHotListTag) {//是city节点，且city节点下面一级是hotlist节点
		    				mAdminCode = parser.getAttributeValue(null,"adcode");  //通过getAttributeValue方法得到city节点的属性 
		    				mCityName = parser.getAttributeValue(null,"name");
		    				intoCityTag = true;
		    			}
		    			// Only hotroads and business count as type elements; items under any other
		    			// child of city are skipped.
		    			if (tagName.equals("hotroads")) {//是hotroads节点，且hotroads节点下面一级是city
		    				if (intoCityTag) {
		    					mHotSpotType = tagName;
		    					intoTypeTag = true;
		    				}
		    			} else if (tagName.equals("business")) {//是bussiness节点，且bussiness节点下面一级是city
		    				if (intoCityTag) {
		    					mHotSpotType = tagName;
		    					intoTypeTag = true;
		    				}
		    			}
		    			// The record is filled from the start tag's attributes now but is added to
		    			// the list only when the item's end tag arrives.
		    			if (tagName.equals("item") && intoTypeTag) {//是item节点，且item节点下面一级是hotroads或bussiness
		    				hotSpot = new HotSpotTrafficInfo();
		    				// 设置城市信息
							hotSpot.setAdminCode(mAdminCode); // 城市代码
							hotSpot.setCityName(mCityName); // 城市名称
							// 为每一个信息采集点设置属性信息
			    			hotSpot.setHotSpotName(parser.getAttributeValue(null, "name")); // name
							hotSpot.setHotSpotType(mHotSpotType); // 类型
			    			hotSpot.setHotSpotId(parser.getAttributeValue(null, "id")); // id
		    			}
                         break; 
		    		case XmlPullParser.END_TAG: //判断当前事件是否是标签元素结束事件 
		    			// Adding on the end tag and then resetting to null adds each item once; an
		    			// item skipped at its start tag leaves hotSpot null, so nothing is added
		    			// for it.
		    			if (parser.getName().equals("item") && hotSpot != null) {
		    				// 采集点加入到列表中
		    				hotSpotList.add(hotSpot);
		    				// 重置当前采集点
		    				hotSpot = null;
		    			}
		    			// Clearing the flags on closing tags stops items after a closed type or
		    			// city from being collected, though mAdminCode, mCityName and mHotSpotType
		    			// keep their last values.
		    			if (parser.getName().equals("hotroads")) {
		    				intoTypeTag = false;
		    			} else if (parser.getName().equals("business")) {
		    				intoTypeTag = false;
		    			}
		    			if (parser.getName().equals("city")) {
		    				intoCityTag = false;
		    			}
		    			if (parser.getName().equals("hotlist")) {
		    				intoHotListTag = false;
		    			}
                        break; 
		    	} 
		    	// next advances to the following event; the loop ends when it returns
		    	// END_DOCUMENT.
		    	eventType = parser.next(); //进入下一个元素并触发相应事件 
		    }
		} catch (Exception e) {
			e.printStackTrace();
			hotSpotList = null;
		} finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }   
        }
		return hotSpotList;
	}
	
	/**
	 * 定制一个XML内容处理器
	 * 基于DefaultHandler解析XML
	 */
	public static class XMLContentHandler extends DefaultHandler {
		/**
		 * The list stays null until startDocument runs, so getHotSpotList returns null if parsing
		 * never started.
		 */
		private List<HotSpotTrafficInfo> hotSpotList = null;
		private HotSpotTrafficInfo hotSpotInfo;
		
		private String tagName = null;
		private boolean intoHotListTag = false;
		private boolean intoCityTag = false;
		private boolean intoTypeTag = false;
		
		//city节点下的两个属性
		private String mAdminCode;
		private String mCityName;
		//item的上级节点名称
		private String mHotSpotType;
		
		public List<HotSpotTrafficInfo> getHotSpotList() {
			return hotSpotList;
		}
		
		/**
		 * 开始XML文档解析
		 */
		@Override
		public void startDocument() throws SAXException {
			// 创建一个hotSpotInfo列表集合
			hotSpotList = new ArrayList<HotSpotTrafficInfo>();
		}
		
		/**
		 * 开始解析XML文档中的节点
		 */
		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			// Matches the same nesting rules as the pull path, with the same flags and city values
			// kept in fields across callbacks.
			if (localName.equals("hotlist")) {//是hotlist节点 
				intoHotListTag = true;
			}
			if (localName.equals("city") && intoHotListTag) {//是city节点，且city节点下面一级是hotlist节点
				mAdminCode = atts.getValue("adcode");  //通过getValue方法得到city节点的属性 
				mCityName = atts.getValue("name");
				intoCityTag = true;
			}
			if (localName.equals("hotroads")) {//是hotroads节点，且hotroads节点下面一级是city
				if (intoCityTag) {
					mHotSpotType = localName;
					intoTypeTag = true;
				}
			} else if (localName.equals("business")) {//是bussiness节点，且bussiness节点下面一级是city
				if (intoCityTag) {
					mHotSpotType = localName;
					intoTypeTag = true;
				}
			}
			// Attributes are read here because they are only available in startElement; the
			// finished record is added in endElement.
			if (localName.equals("item") && intoTypeTag) {//是item节点，且item节点下面一级是hotroads或bussiness
				hotSpotInfo = new HotSpotTrafficInfo();
				// 设置城市信息
				hotSpotInfo.setAdminCode(mAdminCode); // 城市代码
				hotSpotInfo.setCityName(mCityName); // 城市名称
				// 为每一个信息采集点设置属性信息
				hotSpotInfo.setHotSpotName(atts.getValue("name")); // name
				hotSpotInfo.setHotSpotType(mHotSpotType); // 类型
				hotSpotInfo.setHotSpotId(atts.getValue("id")); // id
			}
			
			tagName = localName;
		}
		
		/**
		 * 节点内的字符串不做处理
		 */
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
		}
		
		/**
		 * 结束XML文档中的节点
		 */
		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			// Adding only when hotSpotInfo is non-null skips items whose start tag fell outside a
			// recognised type element, and the reset to null prevents adding the same item twice.
			if (localName.equals("item") && hotSpotInfo != null) {
				// 采集点加入到列表中
				hotSpotList.add(hotSpotInfo);
				// 重置当前采集点
				hotSpotInfo = null;
			}
			if (localName.equals("hotroads")) {
				intoTypeTag = false;
			} else if (localName.equals("business")) {
				intoTypeTag = false;
			}
			if (localName.equals("city")) {
				intoCityTag = false;
			}
			if (localName.equals("hotlist")) {
				intoHotListTag = false;
			}
			tagName = null;
		}
		
	}
	
}
