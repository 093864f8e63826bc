package com.brariro.intelliim.msgs;

import com.brariro.intelliim.serial.DataWriter;
import com.brariro.intelliim.serial.Streamable;

import java.io.IOException;

/**
 * Write-only request. The wire order differs from the field declaration order.
 */
public class MsgAddAccountReq extends Streamable
{
	public String displayName;
	public String phone;
	public String email;
	public String address;
	public String city;
	public String userName;
	public String country;
	public String zipCode;
	public String company;

	public MsgAddAccountReq() {
	}

	@Override
	public void writeTo(DataWriter rs) throws IOException {
		// userName goes first even though it is declared sixth. Keep this order, not the
		// declaration order.
		rs.writeString(userName);
		rs.writeString(displayName);
		rs.writeString(phone);
		rs.writeString(email);
		rs.writeString(address);
		rs.writeString(city);
		rs.writeString(country);
		rs.writeString(zipCode);
		rs.writeString(company);
		// trailing block of 10 zero bytes
		byte[] pass = new byte[10];
		// The array is freshly allocated, so it is always ten zeros.
		rs.writeByteArray(pass);
	}	
}
