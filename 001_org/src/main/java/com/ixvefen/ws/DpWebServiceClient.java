package com.ixvefen.ws;

/**
 * Web-service client for scripts: the service endpoint address and the qualified name of the service.
 */
public class DpWebServiceClient {

	private String endpoint;
	private String qName;

	public DpWebServiceClient(String endpoint) {
		this(endpoint, null);
	}

	public DpWebServiceClient(String endpoint, String qName) {
		this.endpoint = endpoint;
		this.qName = qName;
	}
}
