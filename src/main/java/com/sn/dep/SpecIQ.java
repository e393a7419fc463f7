/*
 * Custom Smack IQ whose child element is the stored xmlstr wrapped in a CZXP element in the
 * mof:sn:etti namespace. The nested provider reverses this, rebuilding the markup inside an
 * incoming CZXP element from parser events and returning an IQ that emits that text as its child.
 */
package com.sn.dep;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 数据拓展
 *
 */

public class SpecIQ extends IQ{
	public static final String ELEMENT = "CZXP";//节点定义
	public static final String NAMESPACE = "mof:sn:etti";//空间头定义
	private String xmlstr;
	@Override//重载方法，添加自定义 XML 节点
	public String getChildElementXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(ELEMENT);sb.append("  ").append("xmlns=");
		sb.append("\"").append(NAMESPACE).append("\">");
		// A null xmlstr is appended as the text null.
		sb.append(xmlstr);
		sb.append("</").append(ELEMENT).append(">");
		return sb.toString();
	}
	public String getXmlstr() {
		return xmlstr;
	}
	public void setXmlstr(String xmlstr) {
		this.xmlstr = xmlstr;
	}
	public static class specIQProvider implements IQProvider{
		
		public specIQProvider(){
			
		}
		@Override
		public IQ parseIQ(XmlPullParser parser)throws Exception {
			StringBuffer buffer = new StringBuffer();
			System.out.println(parser.toString());
			buffer.append(parser.getText());
			// Advancing first moves past the opening CZXP tag, so the rebuilt text holds its inner
			// elements but not that tag.
			int eventType = parser.next();
			while(true){
				switch(eventType){
					case XmlPullParser.START_TAG:
						buffer.append("<").append(parser.getName());
						// 一些属性...
						if(parser.getAttributeCount()>0){
							for(int i=0;i<parser.getAttributeCount();i++){
								buffer.append(" ");
								buffer.append(parser.getAttributeName(i));
								buffer.append("=");
								buffer.append("\"");
								// The parser returns values and text already decoded, so they are
								// escaped again to keep the rebuilt markup well-formed; for
								// example, & becomes &amp;.
								buffer.append(StringUtils.escapeForXML(parser.getAttributeValue(i)));
								buffer.append("\"");
							}
						}
						buffer.append(">");
						break;
					
					case XmlPullParser.TEXT:
						buffer.append(StringUtils.escapeForXML(parser.getText()));
						break;
						
					case XmlPullParser.END_TAG:
						// The first closing CZXP tag ends parsing, even one belonging to a nested
						// element of the same name.
						if(ELEMENT.equals(parser.getName())){//如果类型为IQ拓展类型的自定义类型结束，结束解析，返回IQ实例
							buffer.append(parser.getText());
							SpecIQ iiq = new SpecIQ(){
								public String getChildElementXML(){
									return buffer.toString();
								}
							};
							return iiq;
						}else{
							buffer.append("</").append(parser.getName()).append('>');
						}
						break;
					
				}
				eventType = parser.next();
			}
			
		}
		
	}
	
	public specIQProvider getProvider(){
		return new specIQProvider();
			
	}
}
