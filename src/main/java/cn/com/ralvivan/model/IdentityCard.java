package cn.com.ralvivan.model;

/**
 * The card's fields as the card server frame carries them (dates as yyyyMMdd).
 */
public class IdentityCard {
	public String number;
	public String name;
	public String sex;
	public String ehtnic;
	public String birthday;
	public String address;
	public String signedBy;
	public String startDate;
	public String endDate;
	public String DN;
	public String SAMID;
	public byte[] originalBytes;
	public String originalString;
	public String checkcode;
	public byte[] picwlt;
	public String Uuid;
	public String TimeTag;
	public String SignStr;
}
