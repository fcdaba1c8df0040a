/*
 * Holds one pending upload (its input stream, target path, snapshot flag, type class and client)
 * together with the Spring DeferredResult that answers the waiting HTTP request. The code that
 * processes the task reads its inputs through the getters and then calls succeed or fail. Each of
 * those writes a two-entry JSON body, a numeric status and a result message, into the
 * DeferredResult with a matching HTTP status.
 */
package com.pelsavio.pixiebob.source.jobs;

import com.google.gson.Gson;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.context.request.async.DeferredResult;

public class FileUploadTask {
    private String client;
    private DeferredResult<ResponseEntity> deferredResult;
    private InputStream inputStream;
    private String guid;
    private String path;
    private boolean snapshot;
    private Class typeClass;

    public FileUploadTask(String guid, boolean snapshot, String path, Class typeClass, InputStream inputStream, String client, DeferredResult<ResponseEntity> deferredResult) {
        this.client = client;
        this.deferredResult = deferredResult;
        this.inputStream = inputStream;
        this.guid = guid;
        this.snapshot = snapshot;
        this.path = path;
        this.typeClass = typeClass;
    }

    /**
     * Completes the waiting request with HTTP 500 and a body such as {"status":-1,"result":"disk
     * full"}; a DeferredResult keeps only the first result set, so a later succeed or fail call
     * does not change the response.
     */
    public void fail(String errorMessage) {
        final Map<String, Object> map = new HashMap<>(2);
        map.put("status", -1);
        map.put("result", errorMessage);
        deferredResult.setResult(new ResponseEntity(new Gson().toJson(map), HttpStatus.INTERNAL_SERVER_ERROR));
    }

    /**
     * Same as fail(String) with the generic message "Failed".
     */
    public void fail() {
        this.fail("Failed");
    }

    public String getClient() {
        return client;
    }

    public DeferredResult<ResponseEntity> getDeferredResult() {
        return deferredResult;
    }

    public String getGuid() {
        return guid;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getPath() {
        return path;
    }

    public boolean getSnapshot() {
        return snapshot;
    }

    public Class getTypeClass() {
        return typeClass;
    }

    /**
     * Completes the waiting request with HTTP 200 and the fixed body
     * {"status":1,"result":"Succeeded"}; as with fail, only the first completion reaches the
     * client.
     */
    public void succeed() {
        final Map<String, Object> map = new HashMap<>(2);
        map.put("status", 1);
        map.put("result", "Succeeded");
        deferredResult.setResult(new ResponseEntity(new Gson().toJson(map), HttpStatus.OK));
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("client", client)
                .append("guid", guid)
                .append("path", path)
                .append("snapshot", snapshot)
                .append("typeClass", typeClass)
                .toString();
    }
}
