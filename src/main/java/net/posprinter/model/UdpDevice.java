/*
 * Decodes a network printer's discovery reply into MAC, IPv4 or IPv6 addresses, mask, gateway,
 * port, DHCP flag and model name, and formats them as strings. The constructors copy fields out of
 * the reply at fixed offsets, with one layout for the short form, one for the IPv4 form and one
 * for the IPv6 form. Getters return and setters store the arrays themselves, so a change made
 * through either side shows in the object.
 */
package net.posprinter.model;

import java.io.Serializable;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import net.posprinter.util.LogUtils;

public class UdpDevice implements Serializable
{
	private byte[] macAddress = new byte[6];
	private byte[] ipAddress = new byte[4];
	private byte[] mask = new byte[4];
	private byte[] gateway = new byte[4];

	public boolean isIpV6 = false;
	private final byte[] ipv6Local = new byte[16];
	private final byte[] ipv6User = new byte[16];
	private boolean dhcp;

	private String modelName = "";
	private int port = 9100;

	/**
	 * Short layout: only the MAC at offset 22 and the IPv4 address at offset 44 are read, and the
	 * other fields keep their defaults, such as port 9100.
	 */
	public UdpDevice(byte[] data)
	{
		System.arraycopy(data, 22, macAddress, 0, 6);
		System.arraycopy(data, 44, ipAddress, 0, 4);
	}

	public UdpDevice(byte[] data, boolean isV6)
	{
		isIpV6 = isV6;
		if (isV6)
		{
			System.arraycopy(data, 13, macAddress, 0, 6);
			dhcp = data[21] == 1;
			System.arraycopy(data, 25, ipv6Local, 0, 16);
			System.arraycopy(data, 41, ipv6User, 0, 16);
		} else
		{
			System.arraycopy(data, 11, macAddress, 0, 6);
			System.arraycopy(data, 19, ipAddress, 0, 4);
			System.arraycopy(data, 23, mask, 0, 4);
			System.arraycopy(data, 27, gateway, 0, 4);
			// Little-endian port, e.g. bytes 0x8C, 0x23 give 140 + 35 * 256 = 9100.
			port = (data[31] & 0xff) + (data[32] & 0xff) * 256;
			dhcp = data[33] == 1;
			// A model name is read only when byte 17 is at least 0x42: up to 32 bytes from offset
			// 34, stopping at the first zero byte and decoded with the platform default charset;
			// otherwise it stays empty.
			if (data[17] >= 0x42)
			{
				int i = 0;
				for (i = 0; i < 32; i++)
				{
					if (data[34 + i] == 0) break;
				}
				if (i > 0)
				{
					byte[] dd = new byte[i];
					System.arraycopy(data, 34, dd, 0, i);
					modelName = new String(dd);
					LogUtils.log(modelName);
				}
			}
		}
	}

	public byte[] getGateway()
	{
		return gateway;
	}

	public String getGatewayStr()
	{
		return (gateway[0] & 0xff) + "." + (gateway[1] & 0xff) + "." + (gateway[2] & 0xff) + "." + (gateway[3] & 0xff);

	}

	public byte[] getIpAddress()
	{
		return ipAddress;
	}

	/**
	 * For IPv6 devices this returns the local address, not the user address.
	 */
	public String getIpStr() throws UnknownHostException
	{
		if (isIpV6)
		{
			return getIpv6LocalStr();
		} else
		{
			return getIpV4Str();
		}
	}

	public String getIpV4Str()
	{

		return (ipAddress[0] & 0xff) + "." + (ipAddress[1] & 0xff) + "." + (ipAddress[2] & 0xff) + "." + (ipAddress[3] & 0xff);
	}

	public String getIpv6LocalStr() throws UnknownHostException
	{
		Inet6Address inet6Address;
		inet6Address = (Inet6Address) InetAddress.getByAddress(ipv6Local);
		return inet6Address.getHostAddress();
	}

	public String getIpv6UserStr() throws UnknownHostException
	{
		Inet6Address inet6Address;
		inet6Address = (Inet6Address) InetAddress.getByAddress(ipv6User);
		return inet6Address.getHostAddress();
	}

	public byte[] getMacAddress()
	{
		return macAddress;
	}

	public String getMacStr()
	{
		StringBuilder stringBuilder = new StringBuilder();
		for (byte b : macAddress)
		{
			// Masking with 0xff keeps bytes above 0x7f from turning into negative hex, and single
			// digits get a leading zero, e.g. 0x0A becomes "0a"; the trailing colon is cut off at
			// the end.
			String hs = Integer.toHexString(b & (0xff));
			if (hs.length() < 2)
			{
				stringBuilder.append(0);
			}
			stringBuilder.append(hs).append(":");
		}
		return stringBuilder.substring(0, stringBuilder.length() - 1);

	}

	public byte[] getMask()
	{
		return mask;
	}

	public String getMaskStr()
	{

		return (mask[0] & 0xff) + "." + (mask[1] & 0xff) + "." + (mask[2] & 0xff) + "." + (mask[3] & 0xff);
	}

	public String getModelName()
	{
		return modelName;
	}

	public int getPort()
	{
		return port;
	}

	public boolean isDhcp()
	{
		return dhcp;
	}

	public void setDhcp(boolean dhcp) { this.dhcp = dhcp; }

	public void setGateway(byte[] gateway)
	{
		this.gateway = gateway;
	}

	public void setIpAddress(byte[] ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setMacAddress(byte[] macAddress)
	{
		this.macAddress = macAddress;
	}

	public void setMask(byte[] mask)
	{
		this.mask = mask;
	}
}
