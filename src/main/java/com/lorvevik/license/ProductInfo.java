/*
 * Plain holder for one product's license fields; the constructor marks both times unset with -1
 * and leaves the QR bytes null.
 */
package com.lorvevik.license;

class ProductInfo {
	public	int		m_nProductID;
	public	int		m_nBusinesID;
	public	long	m_nFromTime;
	public	long	m_nToTime;
	public	String	m_strDeviceCode;
	public	byte[]	m_bytesQRCode;
	
	public ProductInfo(){
		m_nProductID = 	0;
		m_nBusinesID = 0;
		m_nFromTime	=	-1;	
		m_nToTime	=	-1;	
		m_strDeviceCode = "";
		m_bytesQRCode = null;
	}
}
