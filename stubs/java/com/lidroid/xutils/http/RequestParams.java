/* Stand-in for xUtils 2 (not served by Maven Central), written from the app's callers: query string, form body or entity of a request. */
package com.lidroid.xutils.http;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class RequestParams {
    private final List<NameValuePair> query = new ArrayList<NameValuePair>();
    private final List<NameValuePair> body = new ArrayList<NameValuePair>();
    private final List<NameValuePair> headers = new ArrayList<NameValuePair>();
    private HttpEntity entity;

    public void addQueryStringParameter(String name, String value) {
        query.add(new BasicNameValuePair(name, value));
    }

    public void addBodyParameter(String name, String value) {
        body.add(new BasicNameValuePair(name, value));
    }

    public void addHeader(String name, String value) {
        headers.add(new BasicNameValuePair(name, value));
    }

    public void setBodyEntity(HttpEntity entity) {
        this.entity = entity;
    }

    /** The url with the query string parameters appended. */
    public String toUrl(String url) {
        if (query.isEmpty()) return url;
        return url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(query, "UTF-8");
    }

    public List<NameValuePair> getHeaders() {
        return headers;
    }

    /** The body set with setBodyEntity, else the form of the body parameters, else null. */
    public HttpEntity getEntity() {
        if (entity != null || body.isEmpty()) return entity;
        return new UrlEncodedFormEntity(body, Consts.UTF_8);
    }
}
