/*
 * Command-line client built on IMApplication. main reads config.properties from the working
 * directory, logs in, runs a fixed series of getByDate queries, prints each result and logs out.
 * testDate posts ten generated JSON records to one path and times each round trip. testMessage and
 * testMessage2 send a message through the two SendMessage overloads. The three handler overrides
 * receive incoming packets and messages and either drop or print them, and all network work goes
 * through inherited methods.
 */
package com.sn.dep;

import java.io.UnsupportedEncodingException;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class MainApp extends IMApplication{

	/**
	 * MainApp declares no fields of its own; all configuration reaches IMApplication through this
	 * file path.
	 */
	public MainApp(String filepath) {
		super(filepath);
	}
	public static void main(String[] args) throws XMPPException, InterruptedException, UnsupportedEncodingException{
		// The path is resolved against user.dir, so starting the program in /opt/app makes it read
		// /opt/app/config.properties.
		String filepath = System.getProperty("user.dir")+"/config.properties";
		MainApp ma = new MainApp(filepath);
		
		// Queries and logout run only when login returns true; on false the program prints the
		// marker line and exits without calling logout.
		boolean f = ma.login("test1", "1","2014","advb","renhang");
		System.out.println("111111");
		if(f){
			// Each query passes a code, a timestamp in yyyy-MM-dd HH:mm:ss form and a third
			// argument, and prints the returned String after the same code; the first two use
			// 2014-07-11, the last three 2014-07-01.
			String m = ma.getByDate("c017","2014-07-11 05:43:16","ddd");
			System.out.println("c017-----"+m);
			String m2 = ma.getByDate("c021","2014-07-11 05:43:16","ddd");
			System.out.println("c021-----"+m2);
			String m3 = ma.getByDate("c025","2014-07-01 05:43:16","ddd");
			System.out.println("c025-----"+m3);
			String m4 = ma.getByDate("c026","2014-07-01 05:43:16","ddd");
			System.out.println("c026-----"+m4);
			String m5 = ma.getByDate("c027","2014-07-01 05:43:16","ddd");
			System.out.println("c027-----"+m5);
			System.out.println("333");
			// Reached only when all five queries return normally; an exception from any of them
			// leaves main before logout.
			ma.logout();
		}
	}
	/**
	 * Posts ten records one after another to the path /c015 and returns the response to the tenth,
	 * since the loop always runs exactly ten times.
	 */
	public String testDate(){
		String xml = "<MOF xmlns=\"mof:sn:etti\"><VoucherCount>1</VoucherCount><VoucherBody AdmDivCode=\"610000\" StYear=\"2014\" VtCode=\"2301\" VoucherNo=\"00610015\" TimeStamp=\"2014-07-31 08:36:01\"><Voucher><Id>00610015</Id><AdmDivCode>610000</AdmDivCode><StYear>2014</StYear><VtCode>2301</VtCode><VouDate>20140625</VouDate><VoucherNo>00610015</VoucherNo><TreCode>2600000000</TreCode><FinOrgCode>6100000000</FinOrgCode><BgtTypeCode>null</BgtTypeCode><BgtTypeName>null</BgtTypeName><FundTypeCode>1</FundTypeCode><FundTypeName>预算内</FundTypeName><PayTypeCode>11</PayTypeCode><PayTypeName>财政直接支付</PayTypeName><AgentAcctNo>10161091000431399900800020</AgentAcctNo><AgentAcctName>代理省级财政直接支付清算挂账户</AgentAcctName><AgentAcctBankName>中国建设银行西安曲江支行</AgentAcctBankName><ClearAcctNo>260000000002271001</ClearAcctNo><ClearAcctName>陕西省财政厅地方财政库款</ClearAcctName><ClearAcctBankName>国家金库陕西省分库(011791020018)</ClearAcctBankName><PayAmt>53039500.00</PayAmt><PayBankName>中国建设银行西安曲江支行</PayBankName><PayBankNo>105791000129</PayBankNo><Remark>陕西省军区后勤部本级等4家单位共4笔数据</Remark><MoneyCorpCode>105791000129</MoneyCorpCode><XPaySndBnkNo>null</XPaySndBnkNo><XAddWord>null</XAddWord><XClearDate/><XPayAmt/><Hold1>011791020018</Hold1><Hold2>null</Hold2><DetailList><Detail><Id>00610015</Id><VoucherNo>null</VoucherNo><SupDepCode>810001</SupDepCode><SupDepName>陕西省军区后勤部本级</SupDepName><ExpFuncCode>2039901</ExpFuncCode><ExpFuncName>其他国防支出</ExpFuncName><PayAmt>32109000.00</PayAmt><PaySummaryName/><Hold1>null</Hold1><Hold2>null</Hold2><Hold3>null</Hold3><Hold4>null</Hold4></Detail><Detail><Id>00610015</Id><VoucherNo>null</VoucherNo><SupDepCode>810001</SupDepCode><SupDepName>陕西省军区后勤部本级</SupDepName><ExpFuncCode>2030601</ExpFuncCode><ExpFuncName>兵役征集</ExpFuncName><PayAmt>2176000.00</PayAmt><PaySummaryName/><Hold1>null</Hold1><Hold2>null</Hold2><Hold3>null</Hold3><Hold4>null</Hold4></Detail><Detail><Id>00610015</Id><VoucherNo>null</VoucherNo><SupDepCode>810001</SupDepCode><SupDepName>陕西省军区后勤部本级</SupDepName><ExpFuncCode>2030607</ExpFuncCode><ExpFuncName>民兵</ExpFuncName><PayAmt>17994500.00</PayAmt><PaySummaryName/><Hold1>null</Hold1><Hold2>null</Hold2><Hold3>null</Hold3><Hold4>null</Hold4></Detail><Detail><Id>00610015</Id><VoucherNo>null</VoucherNo><SupDepCode>810001</SupDepCode><SupDepName>陕西省军区后勤部本级</SupDepName><ExpFuncCode>2030699</ExpFuncCode><ExpFuncName>其他国防动员支出</ExpFuncName><PayAmt>760000.00</PayAmt><PaySummaryName/><Hold1>null</Hold1><Hold2>null</Hold2><Hold3>null</Hold3><Hold4>null</Hold4></Detail></DetailList></Voucher><SignatureList><Signature No=\"签名号\" SN=\"证书序号\">签名信息</Signature></SignatureList></VoucherBody></MOF>";	
		String data = "<MOF xmlns=\"mof:sn:etti\"><VoucherCount>1</VoucherCount><VoucherBody AdmDivCode=\"610000\" StYear=\"2013\" VtCode=\"2302\" VoucherNo=\"00610050\" TimeStamp=\"2014-07-29 08:36:01\"><Voucher><Id>00610050</Id><AdmDivCode>610000</AdmDivCode><StYear>2013</StYear><VtCode>2302</VtCode><VouDate>20131227</VouDate><VoucherNo>00610050</VoucherNo><TreCode>2600000000</TreCode><FinOrgCode>6100000000</FinOrgCode><BgtTypeCode>null</BgtTypeCode><BgtTypeName>null</BgtTypeName><FundTypeCode>1</FundTypeCode><FundTypeName>预算内</FundTypeName><PayTypeCode>11</PayTypeCode><PayTypeName>财政直接支付</PayTypeName><AgentAcctNo>10161091000431399900800020</AgentAcctNo><AgentAcctName>代理省级财政直接支付清算挂账户</AgentAcctName><AgentAcctBankName>中国建设银行西安曲江支行</AgentAcctBankName><ClearAcctNo>260000000002271001</ClearAcctNo><ClearAcctName>陕西省财政厅</ClearAcctName><ClearAcctBankName>人民银行西安分行(011791020018</ClearAcctBankName><PayAmt>-11470000.00</PayAmt><PayBankName>中国建设银行西安曲江支行</PayBankName><PayBankNo>105791000129</PayBankNo><Remark>陈仓区等3家单位共4笔数据</Remark><MoneyCorpCode>105791000129</MoneyCorpCode><XPaySndBnkNo>null</XPaySndBnkNo><XAddWord>null</XAddWord><XClearDate/><XPayAmt/><Hold1>011791020018</Hold1><Hold2>null</Hold2><DetailList><Detail><Id>00610050</Id><VoucherNo>null</VoucherNo><SupDepCode>983013</SupDepCode><SupDepName>陈仓区</SupDepName><ExpFuncCode>2050299</ExpFuncCode><ExpFuncName>其他普通教育支出</ExpFuncName><PayAmt>-1320000.00</PayAmt><PaySummaryName>null</PaySummaryName><Hold1>null</Hold1><Hold2>null</Hold2><Hold3>null</Hold3><Hold4>null</Hold4></Detail><Detail><Id>00610050</Id><VoucherNo>null</VoucherNo><SupDepCode>990008</SupDepCode><SupDepName>米脂县</SupDepName><ExpFuncCode>2059999</ExpFuncCode><ExpFuncName>其他普通教育支出</ExpFuncName><PayAmt>-2600000.00</PayAmt><PaySummaryName>null</PaySummaryName><Hold1>null</Hold1><Hold2>null</Hold2><Hold3>null</Hold3><Hold4>null</Hold4></Detail><Detail><Id>00610050</Id><VoucherNo>null</VoucherNo><SupDepCode>983013</SupDepCode><SupDepName>陈仓区</SupDepName><ExpFuncCode>2059999</ExpFuncCode><ExpFuncName>其他普通教育支出</ExpFuncName><PayAmt>-1000000.00</PayAmt><PaySummaryName>null</PaySummaryName><Hold1>null</Hold1><Hold2>null</Hold2><Hold3>null</Hold3><Hold4>null</Hold4></Detail><Detail><Id>00610050</Id><VoucherNo>null</VoucherNo><SupDepCode>983013</SupDepCode><SupDepName>陈仓区</SupDepName><ExpFuncCode>2050201</ExpFuncCode><ExpFuncName>学前教育</ExpFuncName><PayAmt>-6550000.00</PayAmt><PaySummaryName>null</PaySummaryName><Hold1>null</Hold1><Hold2>null</Hold2><Hold3>null</Hold3><Hold4>null</Hold4></Detail></DetailList></Voucher><SignatureList><Signature No=\"签名号\" SN=\"证书序号\">签名信息</Signature></SignatureList></VoucherBody></MOF>";
		
		String path = "/c015";
		String str = null;
		
		long startime = System.currentTimeMillis();  
		
		// i runs from 1 to 10 and is written into a_id, z_id and z_a, so the records differ only
		// there; the third request carries a_id 3, z_id 3 and z_a 3.
		for(int i=1;i<=10;i++){
			// The JSON object is wrapped in literal json tags, so the payload is XML-like text
			// containing JSON rather than bare JSON.
			StringBuffer s =new StringBuffer("<json>");
			s.append("{\"a_id\":"+i+",\"ad_de193\":\"adc\",\"ac_de193\":\"adc\",\"a_sn097\":\"adc\",\"ab_de086\":\"adc\",\"a_sn090\":\"adc\",");//6
			s.append("\"ab_sn076\":\"adc\",\"ab_de151\":\"3526\",\"ab_sn118\":\"adc\",\"ab_sn080\":\"adc\",\"a_sn087\":\"12\",");//5
			s.append("\"a_sn098\":\"adc\",\"a_sn077\":\"adc\",\"ab_de192\":\"1076\",\"a_de007\":\"1\",\"ab_sn017\":\"adc\",");
			s.append("\"a_sn073\":\"lllllllll\",\"a_sn086\":\"adc\",\"ad_sn029\":\"adc\",\"a_sn084\":\"adc\",\"a_de022\":\"adc\",");
			s.append("\"a_sn064\":\"SX01JH-00415\",\"a_de011\":\"2014\",\"ad_de194\":null,\"ad_de195\":null,");
			s.append("\"ab_de084\":\"22134\",\"ac_de195\":\"adc\",\"a_sn081\":\"2014-05-06 11:35:19:830\",\"ab_de156\":\"4291\",");
			s.append("\"ab_sn120\":\"1039399\",\"ab_sn111\":\"adc\",\"ab_de159\":\"adc\",\"ab_sn024\":\"adc\",\"ab_de112\":\"406\",");//5
			s.append("\"ac_sn029\":\"adc\",\"ac_de194\":\"adc\",\"ab_de154\":\"adc\",\"a_de181\":45000.00,\"ab_sn116\":\"662\",");
			s.append("\"ab_de186\":\"1\",\"a_sn082\":\"2014-01-01\",\"ab_sn085\":\"2014-03-21\",\"aa_sn080\":\"adc\",");
			s.append("\"ab_de062\":\"3980\",\"a_sn119\":\"adc\",\"ab_de042\":\"1703530\",\"ab_sn113\":\"adc\",\"ab_de102\":\"adc\",");//5
			// The z field holds an array with a single nested object that carries its own id
			// fields.
			s.append("\"ab_sn117\":\"1282\",\"z\":[{\"z_id\":"+i+",\"za_sn081\":\"2014-06-15 16:26:55.074\",\"zb_sn063\":\"adc\",");
			s.append("\"z_sn099\":\"4\",\"z_sn075\":\"SX01JH-00415\",\"zb_sn062\":\"2601\",\"z_a\":"+i+",\"za_sn062\":\"2601\",");
			s.append("\"za_sn073\":\"dddddddd\",\"za_sn063\":\"999\"}]}");
			s.append("</json>");
			
			// Timing brackets only the post call; long division by 1000 truncates, so a 1999 ms
			// request prints 1 and anything under 1000 ms prints 0.
			long st = System.currentTimeMillis();
			str = post(path, s.toString());
			long en = System.currentTimeMillis();
			System.out.println("单次时间："+(en - st)/1000);
				
			System.out.println("【结果】："+i);
			System.out.println("结果："+str);
		}
		// Total time covers all ten iterations, including building and printing, truncated to
		// whole seconds in the same way.
		long endtime = System.currentTimeMillis();
		System.out.println("MainApp 时间："+(endtime - startime)/1000);
		return str;
	}
	/**
	 * Uses the three-argument SendMessage; an XMPPException is printed and swallowed, so callers
	 * never see the failure.
	 */
	public void testMessage(){//发
		try {
			SendMessage("2@host.example","国库集中支付","00000");
		} catch (XMPPException e) {
			e.printStackTrace();
		}	
	}
	/**
	 * Same target as testMessage through the two-argument overload, with the same
	 * print-and-continue handling.
	 */
	public void testMessage2(){
		try {
			SendMessage("2@host.example","国库集中支付");
		} catch (XMPPException e) {
			e.printStackTrace();
		}	
	}
	/**
	 * Incoming request packets are accepted and dropped; nothing is sent back from here.
	 */
	@Override
	public void handleRequest(Packet reqPacket) {
	}
	/**
	 * Prints the full stanza XML of each message, not just its body.
	 */
	@Override
	public void handleMessage(Message msg) {
		System.out.println(msg.toXML());
	}
	/**
	 * Prints the namespace and then only the body, which prints as null when the message has no
	 * body.
	 */
	@Override
	public void handleMessage(Message msg,String nameSpace) {
		System.out.println(nameSpace);
		System.out.println(msg.getBody());
	}
}
