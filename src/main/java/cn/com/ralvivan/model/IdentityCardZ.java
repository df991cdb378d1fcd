package cn.com.ralvivan.model;

/**
 * The card as the readers report it in their JSON.
 */
public class IdentityCardZ {
	public String cardNo;
	public String name;
	public String sex;
	public String ethnicity;
	public String address;
	public String authority;
	public String birth;
	public String period;
	public String dn;
	public String SAMID;
	public byte[] avatar;
	public byte[] originalBytes;
	public String originalString;
	public String checkcode;
	public byte[] picwlt;
	public String Uuid;
	public String TimeTag;
	public String SignStr;
}
