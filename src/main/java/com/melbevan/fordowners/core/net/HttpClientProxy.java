/*
 * Wraps an Apache HttpClient so that every request gets an HTTP proxy route, chosen per target
 * host, written into its parameters before it is handed to the wrapped client. Each execute
 * overload calls an addProxy variant, which asks getProxyByHost for a proxy. That method skips
 * hosts matched by the built-in no-proxy patterns from checkNeedProxy, and otherwise looks in JVM
 * system properties, then the platform default proxy, then the secure HTTP_PROXY setting. getProxy
 * runs the same lookup for callers using java.net connections and returns a java.net.Proxy
 * instead. The no-proxy patterns are compiled once and kept in a field, and the Context given at
 * construction serves every settings lookup.
 */
package com.melbevan.fordowners.core.net;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * HttpClient wrapper that sets the system proxy on requests when needed.
 */
 public class HttpClientProxy  implements HttpClient {
	    /**
	     * Context used for the secure-settings lookup on every request; the HttpContext passed to
	     * execute is only forwarded and never affects the proxy choice.
	     */
	    private Context mContext;
	    /**
	     * Client that does the actual network work; connection manager, params and close all go to
	     * it.
	     */
	    private HttpClient mRawClient;
	    /**
	     * Compiled no-proxy patterns; null until the first checkNeedProxy call fills them in.
	     */
	    private Pattern[] mNoProxyHost;

	    public HttpClientProxy(HttpClient rawClient, Context context) {
	        super();
	        this.mRawClient = rawClient;
	        this.mContext = context;
	    }
	    /**
	     * Add proxy if needed.
	     *
	     * @param request
	     * @param context
	     */
	    protected void addProxy(HttpUriRequest request, Context context){
	        // Only the URI host is used, so port and scheme never affect the proxy choice.
	        URI uri = request.getURI();
	        String hostName = uri.getHost();
	        HttpHost proxy = getProxyByHost(hostName, context);
	        if (proxy != null) {
	            // The proxy is stored in this request's own params, so it applies to this request
	            // without touching the wrapped client's shared params. Nothing is set when no
	            // proxy is found, which leaves any earlier value in place.
	            request.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
	                proxy);
	        }
	    }
	    /**
	     * Add proxy if needed.
	     *
	     * @param host
	     * @param request
	     * @param context
	     */
	    public void addProxy(HttpHost host, HttpRequest request, Context context){
	        // Used by the execute overloads that pass an explicit target host, whose request may
	        // hold only a path, so the host name comes from the HttpHost.
	        String hostName = host.getHostName();
	        HttpHost proxy = getProxyByHost(hostName, context);
	        if (proxy != null) {
	            request.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
	                proxy);
	        }
	    }

	    /**
	     * Returns the HTTP proxy for the host, or null if none is configured or needed.
	     *
	     * @param hostName
	     * @param context
	     * @return
	     */
	    protected HttpHost getProxyByHost(String hostName, Context context){
	        HttpHost proxy = null;
	        // Local hosts return null here without any proxy setting being read.
	        if (checkNeedProxy(hostName)) {
	            String proxyHost = null;
	            int proxyPort = 0;
	            // Lookup order: JVM properties win when http.proxyHost is non-empty, then the
	            // platform default proxy, then the secure setting; the first source that has a
	            // host decides, even if a later one differs.
	            if (System.getProperty("http.proxyHost") != null
	                && System.getProperty("http.proxyHost").length() > 0) {
	                String portStr = System.getProperty("http.proxyPort");
	                proxyHost = System.getProperty("http.proxyHost");
	                proxyPort = Integer.parseInt(portStr);
	            }
	            else if (android.net.Proxy.getDefaultHost() != null
	                && android.net.Proxy.getDefaultHost().length() > 0) {
	                proxyHost = android.net.Proxy.getDefaultHost();
	                proxyPort = android.net.Proxy.getDefaultPort();
	            }
	            else {
	                String proxyString = Settings.Secure.getString(
	                    context.getContentResolver(), Settings.Secure.HTTP_PROXY);
	                if (proxyString != null) {
	                    proxyHost = proxyString.split(":")[0];
	                    proxyPort = Integer.parseInt(proxyString.split(":")[1]);
	                }
	            }
	            // An empty or null host from every source yields null, meaning a direct
	            // connection.
	            if (proxyHost != null && proxyHost.length() > 0) {
	                // The proxy itself is always addressed with the default scheme, http.
	                proxy = new HttpHost(proxyHost, proxyPort, HttpHost.DEFAULT_SCHEME_NAME);
	            }
	        }
	        return proxy;
	    }
	    /**
	     * Check if need proxy.
	     *
	     * @param hostName
	     * @return
	     */
	    protected boolean checkNeedProxy(String hostName){
	        // Hosts are treated as needing a proxy unless a pattern matches the whole name.
	        boolean needProxy=true;
	        if(mNoProxyHost==null){//init
	            // The trailing separator adds nothing, because split drops trailing empty strings,
	            // so three patterns are built.
	            final String s_noProxyHost = "192.168.*.*;localhost;127.0.0.1;";
	            String[] no_proxy_hosts = s_noProxyHost.split(";");
	            mNoProxyHost=new Pattern[no_proxy_hosts.length];
	            for(int i=0;i<no_proxy_hosts.length;i++){
	                String tmpstr=no_proxy_hosts[i];
	                tmpstr=tmpstr.replaceAll("\\.", "\\\\.");
	                tmpstr=tmpstr.replaceAll("\\*", "([^.]+)");
	                mNoProxyHost[i]=Pattern.compile(tmpstr);
	            }
	        }
	        for(int i=0;i<mNoProxyHost.length;i++){
	            Matcher matcher=mNoProxyHost[i].matcher(hostName);
	            // matches() requires the whole host name to match, so "localhost.example" still
	            // goes through the proxy.
	            if(matcher.matches()) {
	                return false;
	            }
	        }
	        return needProxy;
	    }
	    /**
	     * Returns the proxy for the URL, or NO_PROXY if none is configured or needed.
	     *
	     * @param url
	     * @param context
	     * @return
	     */
	    public Proxy getProxy(URL url, Context context){
	        // Same lookup as getProxyByHost, but the result is a java.net.Proxy for URL
	        // connections; NO_PROXY is returned for local hosts or when no source gives a host.
	        Proxy proxy = Proxy.NO_PROXY;
	        String hostName = url.getHost();
	        boolean needProxy=checkNeedProxy(hostName);
	        if (needProxy) {
	            String proxyHost = null;
	            int proxyPort = 0;
	            if (System.getProperty("http.proxyHost") != null
	                && System.getProperty("http.proxyHost").length() > 0) {
	                String portStr = System.getProperty("http.proxyPort");
	                proxyHost = System.getProperty("http.proxyHost");
	                proxyPort = Integer.parseInt(portStr);
	            }
	            else if (android.net.Proxy.getDefaultHost() != null
	                && android.net.Proxy.getDefaultHost().length() > 0) {
	                proxyHost = android.net.Proxy.getDefaultHost();
	                proxyPort = android.net.Proxy.getDefaultPort();
	            }
	            else {
	                String proxyString = Settings.Secure.getString(
	                    context.getContentResolver(), Settings.Secure.HTTP_PROXY);
	                if (proxyString != null) {
	                    proxyHost = proxyString.split(":")[0];
	                    proxyPort = Integer.parseInt(proxyString.split(":")[1]);
	                }
	            }
	            if (proxyHost != null && proxyHost.length() > 0) {
	                // The proxy is typed HTTP whichever source supplied it.
	                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost,
	                    proxyPort));
	            }
	        }
	        return proxy;
	    }

	    @Override
	    public HttpResponse execute(HttpUriRequest request) throws IOException,
	        ClientProtocolException {
	        // The proxy is added before delegation so the wrapped client sees the route parameter
	        // when it plans the connection; every overload below follows the same order.
	        addProxy(request, mContext);
	        return mRawClient.execute(request);
	    }

	    @Override
	    public HttpResponse execute(HttpUriRequest request, HttpContext context)
	        throws IOException, ClientProtocolException {
	        addProxy(request, mContext);
	        return mRawClient.execute(request, context);
	    }

	    @Override
	    public HttpResponse execute(HttpHost host, HttpRequest request)
	        throws IOException, ClientProtocolException {
	        addProxy(host, request, mContext);
	        return mRawClient.execute(host, request);
	    }

	    @Override
	    public <T> T execute(HttpUriRequest request,
	        ResponseHandler<? extends T> responseHandler) throws IOException,
	        ClientProtocolException {
	        addProxy(request, mContext);
	        return mRawClient.execute(request, responseHandler);
	    }

	    @Override
	    public HttpResponse execute(HttpHost host, HttpRequest request, HttpContext context)
	        throws IOException, ClientProtocolException {
	        addProxy(host, request, mContext);
	        return mRawClient.execute(host, request, context);
	    }

	    @Override
	    public <T> T execute(HttpUriRequest request,
	        ResponseHandler<? extends T> responseHandler, HttpContext context)
	        throws IOException, ClientProtocolException {
	        addProxy(request, mContext);
	        return mRawClient.execute(request, responseHandler, context);
	    }

	    @Override
	    public <T> T execute(HttpHost host, HttpRequest request,
	        ResponseHandler<? extends T> responseHandler) throws IOException,
	        ClientProtocolException {
	        addProxy(host, request, mContext);
	        return mRawClient.execute(host, request, responseHandler);
	    }

	    @Override
	    public <T> T execute(HttpHost host, HttpRequest request,
	        ResponseHandler<? extends T> responseHandler, HttpContext context)
	        throws IOException, ClientProtocolException {
	        addProxy(host, request, mContext);
	        return mRawClient.execute(host, request, responseHandler, context);
	    }

	    @Override
	    public ClientConnectionManager getConnectionManager() {
	        return mRawClient.getConnectionManager();
	    }

	    @Override
	    public HttpParams getParams() {
	        // These params belong to the wrapped client, so changes made through them affect all
	        // of its requests, whereas addProxy writes only to per-request params.
	        return mRawClient.getParams();
	    }

	    /**
	     * Calls close() on the raw client through reflection, if it has one.
	     */
	    public void close() {
	        // Reflection lets any wrapped client with a public no-argument close be closed. For a
	        // client without one, the NoSuchMethodException is printed and the call returns
	        // normally.
	        try {
	            Class<?> cls=mRawClient.getClass();
	            Method mothod=cls.getMethod("close");
	            if(mothod!=null){
	                mothod.invoke(mRawClient);
	            }
	        } catch (NoSuchMethodException e) {
	            e.printStackTrace();
	        } catch (IllegalArgumentException e) {
	            e.printStackTrace();
	        } catch (IllegalAccessException e) {
	            e.printStackTrace();
	        } catch (InvocationTargetException e) {
	            // An exception thrown by close itself arrives wrapped here and is only printed, so
	            // callers never see close failures.
	            e.printStackTrace();
	        }
	    }

}
