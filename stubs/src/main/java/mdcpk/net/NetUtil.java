// Replacement for the absent mdcpk library: the address and MAC of this machine's main network interface.
package mdcpk.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.StringJoiner;

public final class NetUtil
{
	private NetUtil()
	{
	}

	/** The first site IPv4 address of an up, non-loopback interface, else the loopback address. */
	public static String getlocalHost()
	{
		InetAddress a = mainAddress();
		return a != null ? a.getHostAddress() : "127.0.0.1";
	}

	/** The MAC of the interface that holds {@link #getlocalHost()}, as AA-BB-CC-DD-EE-FF, or "". */
	public static String getLocalMacAddress()
	{
		try {
			InetAddress a = mainAddress();
			NetworkInterface ni = a != null ? NetworkInterface.getByInetAddress(a) : null;
			byte[] mac = ni != null ? ni.getHardwareAddress() : null;
			if (mac == null)
				return "";
			StringJoiner sj = new StringJoiner("-");
			for (byte b : mac)
				sj.add(String.format("%02X", b));
			return sj.toString();
		} catch (SocketException ex) {
			return "";
		}
	}

	private static InetAddress mainAddress()
	{
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback() || ni.isVirtual())
					continue;
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (a instanceof Inet4Address && !a.isLoopbackAddress())
						return a;
				}
			}
		} catch (SocketException ex) {
			// no usable interface
		}
		return null;
	}
}
