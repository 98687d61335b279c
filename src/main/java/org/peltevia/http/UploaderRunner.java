/*
 * Runs uploaders in order on an Android background thread, records each response by its URI, and
 * passes the map to a subclass's parse, whose result reaches onPostExecute on the UI thread.
 */
package org.peltevia.http;

import android.os.AsyncTask;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import repack.org.apache.http.HttpResponse;

public abstract class UploaderRunner<Result> extends AsyncTask<FormUploader,URI, Result> {

    @Override
    protected Result doInBackground(FormUploader... params) {
        if(params==null){
            return null;
        }
        // LinkedHashMap keeps post order; uploaders sharing a URI share one key, so the later
        // response replaces the earlier.
        Map<URI,HttpResponse> results = new LinkedHashMap<URI,HttpResponse>(params.length);
        List<URI> progress = new ArrayList<URI>(params.length);
        HttpResponse r;
        for(FormUploader p:params){
            if(isCancelled()){
                break;
            }
            try {
                r = p.doPost();
            } catch (Exception e) {
                // A failed post is still recorded, with a null response.
                r = null;
                e.printStackTrace();
            }
            URI url = p.getUrl();
            results.put(url,r);
            progress.add(url);

            // Each update carries all URIs done so far; after the second of three posts it holds
            // two.
            publishProgress(progress.toArray(new URI[progress.size()]));
        }
        return parse(results);
    }

    protected HttpResponse getFirstHttpResponse(Map<URI,HttpResponse> results){
        HttpResponse r = null;
        for(Map.Entry<URI,HttpResponse> entry:results.entrySet()){
            r = entry.getValue();
            break;
        }
        return r;
    }

    protected abstract Result parse(Map<URI,HttpResponse> results);

    @Override
    protected abstract void onPostExecute(Result result);
}
