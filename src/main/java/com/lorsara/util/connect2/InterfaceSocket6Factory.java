/*
 * A SocketFactory that binds outgoing sockets to one local address. byName picks that address as a
 * non-loopback IPv6 address of a named network interface. The connect variants without a client
 * address bind that address with port 0, so the system picks the port. Variants given an explicit
 * client address pass it to the default factory unchanged.
 */
package com.lorsara.util.connect2;

import android.util.Log;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.net.SocketFactory;

class InterfaceSocket6Factory extends SocketFactory
{	
	private static final String TAG = "IfaceSockFactory";
	private static final boolean DEBUG = HttpConnectorBase.DEBUG;
	
	private SocketFactory mSystemFactory = SocketFactory.getDefault();
	
	private InetAddress localAddress;
	
	public InterfaceSocket6Factory(InetAddress localAddressOfInterface) {
		localAddress = localAddressOfInterface;
	}
	
	/**
	 * If bind fails, the unconnected socket is closed before the exception is rethrown.
	 */
	@Override
	public Socket createSocket() throws IOException
	{
		Socket socket = mSystemFactory.createSocket();
		try
		{
			socket.bind(new InetSocketAddress(localAddress, 0));
		}
		catch (IOException e)
		{
			socket.close();
			throw e;
		}
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return mSystemFactory.createSocket(host, port, localAddress, 0);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return mSystemFactory.createSocket(host, port, localAddress, 0);
	}

	@Override
	public Socket createSocket(String host, int port,
			InetAddress clientHost, int clientPort) throws IOException {
		return mSystemFactory.createSocket(host, port, clientHost, clientPort);
	}

	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress clientAddress, int clientPort) throws IOException {
		return mSystemFactory.createSocket(address, port, clientAddress, clientPort);
	}
	
	public InetAddress getLocalAddress()
	{
		return localAddress;
	}
	
	/**
	 * Returns null when the interface does not exist or has no matching address. nextElement runs
	 * before hasMoreElements, so an interface with no addresses throws NoSuchElementException.
	 */
	public static SocketFactory byName(String ifaceName) throws SocketException, NoSuchElementException
	{
		NetworkInterface iface = NetworkInterface.getByName(ifaceName);
		if ( iface == null )
			return null;
		Enumeration<InetAddress> addrs = iface.getInetAddresses();
		while (true)
		{
			InetAddress addr = addrs.nextElement();
			if ( DEBUG )
				Log.d(TAG, ifaceName+" address: "+addr.getHostName()+" ("+addr.getHostAddress()+")");
			if ( addr instanceof Inet6Address ) // accept just Inet6Address
			{
				if ( !addr.isLoopbackAddress() ) // refuse Loop Address
					return new InterfaceSocket6Factory(addr);
			}
			if ( !addrs.hasMoreElements() )
				break;
		}
		return null;
	}
}
