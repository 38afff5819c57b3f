package com.dranotix.manager.core.webservice.sourcecontrol;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client of the rule lab's source control service, which keeps the authoritative copy of the
 * rules that editors (editor mode) check out, change and check in. The service is an outside
 * server and is not part of this program; each operation is an HTTP POST of a JSON request to
 * BASE_URL/OPERATION, authenticated with the editor account. Any failure to reach it or any
 * refusal is a RemoteException.
 */
public class SourceControl
{
    /** Settings file property naming the service's base URL. */
    public static final String PROP_URL = "editor.sourceControl.url";

    static final int TIMEOUT_MS = 60000;

    private final String baseURL;
    private final String username;
    private final String password;
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public SourceControl(String baseURL, String username, String password)
    {
        this.baseURL = baseURL.endsWith("/") ? baseURL : baseURL + "/";
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
    }

    public String getBaseURL()
    {
        return baseURL;
    }

    /** Marks the object checked out to this editor and returns its current lab version. */
    public SourceControlGroup checkOut(CheckOutRequest request) throws RemoteException
    {
        return call("checkOut", request, SourceControlGroup.class);
    }

    /** Gives the object back unchanged. */
    public void undoCheckOut(CheckOutRequest request) throws RemoteException
    {
        call("undoCheckOut", request, Void.class);
    }

    /** Stores the changed objects as their new lab versions and releases them. */
    public void checkIn(SourceControlGroup group, String comment) throws RemoteException
    {
        Map<String, Object> request = new LinkedHashMap<String, Object>();
        request.put("comment", comment == null ? "" : comment);
        request.put("group", group);
        call("checkIn", request, Void.class);
    }

    /** The versions of every object the lab holds. */
    public LabObjectInformationGroup getCheckedIn() throws RemoteException
    {
        return call("getCheckedIn", new LinkedHashMap<String, Object>(), LabObjectInformationGroup.class);
    }

    /** The lab versions of the objects named in the request. */
    public SourceControlGroup getObjects(UpdateRequest request) throws RemoteException
    {
        return call("getObjects", request, SourceControlGroup.class);
    }

    <T> T call(String operation, Object request, Class<T> responseType) throws RemoteException
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(baseURL + operation).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
            try (OutputStream out = connection.getOutputStream())
            {
                mapper.writeValue(out, request);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300)
            {
                throw new RemoteException("Source control " + operation + " failed: HTTP " + status + " " + readError(connection));
            }
            if (responseType == Void.class)
            {
                return null;
            }
            try (InputStream in = connection.getInputStream())
            {
                return mapper.readValue(in, responseType);
            }
        }
        catch (RemoteException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            throw new RemoteException("Source control " + operation + " failed", e);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private static String readError(HttpURLConnection connection)
    {
        try (InputStream in = connection.getErrorStream())
        {
            if (in == null)
            {
                return "";
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n = in.read(b); n > 0 && buffer.size() < 4096; n = in.read(b))
            {
                buffer.write(b, 0, n);
            }
            return buffer.toString(StandardCharsets.UTF_8.name());
        }
        catch (IOException e)
        {
            return "";
        }
    }
}
