/*
 * Sends one HTTP POST to a fixed URI, with the request body supplied by a subclass through
 * getEntity. doPost builds the post, takes the subclass's entity, then runs it on a client created
 * for that call, so the timeout and connection-limit setters only affect posts made after they are
 * set.
 */
package org.peltevia.http;

import java.net.URI;

import repack.org.apache.http.HttpEntity;
import repack.org.apache.http.HttpResponse;
import repack.org.apache.http.client.HttpClient;
import repack.org.apache.http.client.methods.HttpPost;
import repack.org.apache.http.impl.client.DefaultHttpClient;
import repack.org.apache.http.impl.conn.PoolingClientConnectionManager;
import repack.org.apache.http.params.BasicHttpParams;
import repack.org.apache.http.params.HttpConnectionParams;
import repack.org.apache.http.params.HttpParams;

public  abstract class FormUploader {

	protected static final String UTF8_ENCODE = "utf-8";
	/**
	 * Cap on pooled connections for each client that createClient builds.
	 */
	private int maxConNum = 1;
	/**
	 * Both timeouts are in milliseconds: five seconds to connect, and two minutes of waiting for
	 * data on the socket.
	 */
	private int connectTimeout = 5000;
	private int soketTimeout = 120000;

	private URI url;

	protected FormUploader(URI url){
		this.url = url;
	}
	
	protected abstract HttpEntity getEntity();
	
	public HttpResponse doPost() throws Exception {
		HttpPost post = new HttpPost(url);
		post.setEntity(getEntity());
		return createClient().execute(post);
	}

	/**
	 * Each call builds a new connection manager and client, so no connections are shared between
	 * doPost calls.
	 */
	private HttpClient createClient() {
		PoolingClientConnectionManager ccm = new PoolingClientConnectionManager();
		ccm.setMaxTotal(maxConNum);
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
		HttpConnectionParams.setSoTimeout(params, soketTimeout);
		return new DefaultHttpClient(ccm, params);
	}

	public int getMaxConNum() {
		return maxConNum;
	}

	public void setMaxConNum(int maxConNum) {
		this.maxConNum = maxConNum;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getSoketTimeout() {
		return soketTimeout;
	}

	public void setSoketTimeout(int soketTimeout) {
		this.soketTimeout = soketTimeout;
	}

	public URI getUrl() {
		return url;
	}

	
}
