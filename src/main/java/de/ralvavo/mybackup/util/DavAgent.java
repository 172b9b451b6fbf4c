/*
 * Wraps a WebDAV server in four static operations: a connection test, an upload by HTTP PUT, a
 * directory listing read from the server's HTML index page, and a download stream. Server settings
 * come from the davURI, davUser and davPass keys in MainActivity.prefs. Each operation builds its
 * own DefaultHttpClient and sets basic credentials for any host and port. When
 * davAllowUntrustedSSL is set, https requests use Naive_SSLSocketFactory, whose TLS context uses
 * X509AllTrustManager. No client or connection is kept between calls. Failures are logged and
 * reported as an error code, false or null, except that listing and opening rethrow SSLException.
 */
package de.ralvavo.mybackup.util;

import de.ralvavo.mybackup.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class DavAgent {
	/**
	 * Result codes of testConnection: TESTOK for a 2xx or 3xx answer, TESTERRORSSL when TLS fails,
	 * and TESTERROR for any other answer or caught failure.
	 */
	public static final int TESTOK = 0;
	public static final int TESTERROR = 1;
	public static final int TESTERRORSSL = 2;
	
	/**
	 * Test the connection to the DAV server.
	 * @return An int representing the success (0) or failure (> 0)
	 */
	public static int testConnection() {
		Logger.debug("Testing DAV connection");
		try {
			CredentialsProvider credProvider = new BasicCredentialsProvider();
			// The scope matches any host and port, so the credentials apply to whatever server
			// davURI names without parsing it.
			credProvider.setCredentials(
	                new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
	                new UsernamePasswordCredentials(MainActivity.prefs.getString("davUser", ""), MainActivity.prefs.getString("davPass", "")));
			
			DefaultHttpClient client;
			
			// With the flag set, a scheme registry maps http to port 80 and https to port 443 with
			// Naive_SSLSocketFactory. Constructing that factory is what can throw the key and
			// algorithm exceptions caught below. Without the flag, the default client and its
			// usual certificate checks are used.
			if (MainActivity.prefs.getBoolean("davAllowUntrustedSSL", false)) {
				Logger.debug("Trusting all SSL-certificates");
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", new Naive_SSLSocketFactory(), 443));
	
				HttpParams params = new BasicHttpParams();
	
				// The registry can only reach the client through a connection manager, which is
				// why one is built here rather than using the default constructor.
				ClientConnectionManager cm = new ThreadSafeClientConnManager(new BasicHttpParams(), schemeRegistry);
				client = new DefaultHttpClient(cm, params);
			} else {
				client = new DefaultHttpClient();
			}
			
			client.setCredentialsProvider(credProvider);
	        HttpGet get = new HttpGet(MainActivity.prefs.getString("davURI", ""));
	        HttpResponse resp;

	        resp = client.execute(get);
			Logger.debug("Answer from WebDAV server: " + resp.getStatusLine().toString());
			
			// The configured base URI itself is fetched. Any status from 200 to 399 passes, so a
			// redirect counts as reachable, while 401 for wrong credentials or 404 falls through
			// to TESTERROR.
			if (resp.getStatusLine().getStatusCode() >= 200 && resp.getStatusLine().getStatusCode() < 400) {
				return TESTOK;
			}
		} catch (javax.net.ssl.SSLException e) {
			// This catch must come before the IOException one, because SSLException extends
			// IOException and would otherwise be swallowed there.
			return TESTERRORSSL;
		} catch (KeyManagementException e1) {
			Logger.debug(e1);
		} catch (NoSuchAlgorithmException e1) {
			Logger.debug(e1);
		} catch (UnrecoverableKeyException e1) {
			Logger.debug(e1);
		} catch (KeyStoreException e1) {
			Logger.debug(e1);
		} catch (ClientProtocolException e) {
			Logger.debug(e);
		} catch (IOException e) {
			Logger.debug(e);
		}
		
		// Reached for a status outside 200 to 399, or after any caught exception other than
		// SSLException was logged.
		return TESTERROR;
	}
	
	/**
	 * Save a backup on the DAV server.
	 * @param filename String representing the filename to be uploaded.
	 * @return True if upload has been successful, else False.
	 */
	public static boolean saveBackup(String filename) {
		Logger.debug("Saving Backup on WebDAV server");
		
		try {
			File file = new File(filename);
			
			CredentialsProvider credProvider = new BasicCredentialsProvider();
			credProvider.setCredentials(
	                new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
	                new UsernamePasswordCredentials(MainActivity.prefs.getString("davUser", ""), MainActivity.prefs.getString("davPass", "")));
			
			DefaultHttpClient client;
			
			if (MainActivity.prefs.getBoolean("davAllowUntrustedSSL", false)) {
				Logger.debug("Trusting all SSL-certificates");
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", new Naive_SSLSocketFactory(), 443));
	
				HttpParams params = new BasicHttpParams();
	
				ClientConnectionManager cm = new ThreadSafeClientConnManager(new BasicHttpParams(), schemeRegistry);
				client = new DefaultHttpClient(cm, params);
			} else {
				client = new DefaultHttpClient();
			}
			
			client.setCredentialsProvider(credProvider);
	        
	        //Target URL of the uploaded file
	        String fileName = String.format("%s%s", MainActivity.prefs.getString("davURI", ""), file.getName());
	        // The base name of the local file is appended to davURI with no separator added. A
	        // davURI of ".../dav/" plus "b.tar" gives ".../dav/b.tar", while a URI without a
	        // trailing slash fuses the two parts.
	        HttpPut put = new HttpPut(fileName);

	        //File must be sent in an entity
	        FileEntity entity = new FileEntity(file, "application/octet-stream");

	        put.setEntity(entity);
	        put.addHeader("Content-type", "application/octet-stream");

	        HttpResponse resp = client.execute(put);
			Logger.debug("Answer from WebDAV server: " + resp.getStatusLine().toString());
			
			// only a 2xx answer stored the file: a redirect (3xx) stored nothing
			if (resp.getStatusLine().getStatusCode() >= 200 && resp.getStatusLine().getStatusCode() < 300) {
				Logger.debug("Upload successfully. Deleting temporary file");
				// The local file is removed only after a 2xx answer; on any other outcome it stays
				// on disk.
				file.delete();
				return true;
			}
		} catch (KeyManagementException e) {
			Logger.debug(e);
		} catch (NoSuchAlgorithmException e) {
			Logger.debug(e);
		} catch (UnrecoverableKeyException e) {
			Logger.debug(e);
		} catch (KeyStoreException e) {
			Logger.debug(e);
		} catch (ClientProtocolException e) {
			Logger.notice(e);
		} catch (IOException e) {
			Logger.notice(e);
		}
		
		// Returns false for non-2xx answers and for every logged exception. SSL failures are
		// included here, since SSLException falls into the IOException catch.
		return false;
	}
	
	/**
	 * Lists the entries of the HTML index page at the given URL as DAVFile objects. It returns
	 * null on a status outside 200 to 399 or on a logged error, and an empty array when the page
	 * has no usable links.
	 */
	public static DAVFile[] listRemoteFiles(String directory) throws SSLException {
		ArrayList<DAVFile> files = new ArrayList<DAVFile>();
		Logger.debug("Getting file list");
		
		try {
			CredentialsProvider credProvider = new BasicCredentialsProvider();
			credProvider.setCredentials(
	                new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
	                new UsernamePasswordCredentials(MainActivity.prefs.getString("davUser", ""), MainActivity.prefs.getString("davPass", "")));
			
			DefaultHttpClient client;
			
			if (MainActivity.prefs.getBoolean("davAllowUntrustedSSL", false)) {
				Logger.debug("Trusting all SSL-certificates");
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", new Naive_SSLSocketFactory(), 443));
	
				HttpParams params = new BasicHttpParams();
	
				ClientConnectionManager cm = new ThreadSafeClientConnManager(new BasicHttpParams(), schemeRegistry);
				client = new DefaultHttpClient(cm, params);
			} else {
				client = new DefaultHttpClient();
			}
			
			client.setCredentialsProvider(credProvider);
	        HttpGet get = new HttpGet(directory);
	        HttpResponse resp = client.execute(get);
			Logger.debug("Answer from WebDAV server: " + resp.getStatusLine().toString());
			
			if (resp.getStatusLine().getStatusCode() >= 200 && resp.getStatusLine().getStatusCode() < 400) {
				BufferedReader br = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
				String line;
				
				while ((line = br.readLine()) != null) {
					// Only the first link on each line is read, and links whose target starts with
					// ? are skipped.
					if (line.contains("<a href=") && !line.contains("<a href=\"?")) {
						//Link found
						line = line.substring(line.indexOf("<a href=") + 9);
						// "<a href=" is 8 characters and the 9th is the opening quote, so the
						// target starts there and runs to the next quote. For example, <a
						// href="data/"> yields data/.
						line = line.substring(0, line.indexOf('"'));
						
						// Empty targets and absolute ones starting with / are skipped, so only
						// names relative to the listed directory remain.
						if (line.length() == 0) continue;
						if (line.startsWith("/")) continue;
						
						DAVFile file = new DAVFile(directory, line);
						
						// A trailing slash marks a subdirectory: data/ becomes a directory entry
						// renamed to data.
						if (line.endsWith("/")) {
							file.setIsDirectory(true);
							line = line.substring(0, line.length() - 1);
							file.setName(line);
						}
						
						// Entries whose name ends up empty are dropped.
						if (file.getName().length() != 0) {
							files.add(file);
						}
					}
				}
				// Closing the reader also closes the response body stream underneath it.
				br.close();
				
				return files.toArray(new DAVFile[files.size()]);
			}
		} catch (KeyManagementException e) {
			Logger.debug(e);
		} catch (NoSuchAlgorithmException e) {
			Logger.debug(e);
		} catch (UnrecoverableKeyException e) {
			Logger.debug(e);
		} catch (KeyStoreException e) {
			Logger.debug(e);
		} catch (ClientProtocolException e) {
			Logger.debug(e);
		} catch (SSLException e) {
			// an untrusted certificate: the caller says so
			throw e;
		} catch (IOException e) {
			Logger.debug(e);
		}
		
		// Returns null when the status is outside 200 to 399 or after a logged exception.
		return null;
	}
	
	/**
	 * Returns the response body itself, still tied to the connection of a client not kept anywhere
	 * else; the caller reads and closes it. It returns null for a status outside 200 to 399 or a
	 * logged error, and rethrows SSLException.
	 */
	public static InputStream openRemoteFile(String filename) throws SSLException {
		Logger.debug("Opening remote file");
		
		try {
			CredentialsProvider credProvider = new BasicCredentialsProvider();
			credProvider.setCredentials(
	                new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
	                new UsernamePasswordCredentials(MainActivity.prefs.getString("davUser", ""), MainActivity.prefs.getString("davPass", "")));
			
			DefaultHttpClient client;
			
			if (MainActivity.prefs.getBoolean("davAllowUntrustedSSL", false)) {
				Logger.debug("Trusting all SSL-certificates");
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", new Naive_SSLSocketFactory(), 443));
	
				HttpParams params = new BasicHttpParams();
	
				ClientConnectionManager cm = new ThreadSafeClientConnManager(new BasicHttpParams(), schemeRegistry);
				client = new DefaultHttpClient(cm, params);
			} else {
				client = new DefaultHttpClient();
			}
			
			client.setCredentialsProvider(credProvider);
	        HttpGet get = new HttpGet(filename);
	        HttpResponse resp = client.execute(get);
			Logger.debug("Answer from WebDAV server: " + resp.getStatusLine().toString());
			
			if (resp.getStatusLine().getStatusCode() >= 200 && resp.getStatusLine().getStatusCode() < 400) {
				return resp.getEntity().getContent();
			}
		} catch (KeyManagementException e) {
			Logger.debug(e);
		} catch (NoSuchAlgorithmException e) {
			Logger.debug(e);
		} catch (UnrecoverableKeyException e) {
			Logger.debug(e);
		} catch (KeyStoreException e) {
			Logger.debug(e);
		} catch (ClientProtocolException e) {
			Logger.debug(e);
		} catch (SSLException e) {
			// an untrusted certificate: the caller says so
			throw e;
		} catch (IOException e) {
			Logger.debug(e);
		}
		
		return null;
	}
	
	/**
	 * Both check methods return without throwing for any chain, which is how a trust manager
	 * accepts it. getAcceptedIssuers returns null. Only Naive_SSLSocketFactory installs it.
	 */
	private static class X509AllTrustManager implements X509TrustManager {
	    @Override
	    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	    }

	    @Override
	    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	    }

	    @Override
	    public X509Certificate[] getAcceptedIssuers() {
	        return null;
	    }
	}
	
	/**
	 * Replaces the sockets of the HttpClient SSLSocketFactory with ones from Cur_SSL_Context, a
	 * TLS context set up with X509AllTrustManager in place of the default trust managers.
	 */
	public static class Naive_SSLSocketFactory extends SSLSocketFactory
	{
	    protected SSLContext Cur_SSL_Context;

	    public Naive_SSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
	    {
	        // Key store, trust store and the other superclass arguments are left null; both
	        // createSocket overrides below take over socket creation.
	        super(null, null, null, null, null, null);
	        Cur_SSL_Context = SSLContext.getInstance("TLS");
	        // Null key managers mean no client certificate is offered, and a null SecureRandom
	        // selects the default source.
	        Cur_SSL_Context.init(null, new TrustManager[] { new X509AllTrustManager() }, null);
	    }

	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	    {
	        // The layered form wraps an already connected plain socket in TLS for host and port.
	        // autoClose decides whether closing the TLS socket also closes the wrapped one.
	        return (Cur_SSL_Context.getSocketFactory().createSocket(socket, host, port, autoClose));
	    }

	    @Override
	    public Socket createSocket() throws IOException
	    {
	        // Returns an unconnected TLS socket that the connection manager connects afterwards.
	        return (Cur_SSL_Context.getSocketFactory().createSocket());
	    }
	}
}
