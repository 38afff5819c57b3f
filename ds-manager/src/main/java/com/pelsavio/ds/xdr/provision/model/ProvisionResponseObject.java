/*
 * Models the top-level provisioning reply: a numeric code and message, an optional data block, and
 * an optional error chain of Error, InnerError1 and InnerError2 that follows the nested JSON
 * sample above Error. Each field has a getter, a setter and a chaining with-method. toString
 * produces Gson JSON in which the credential keys inside data are replaced by a mask, while code,
 * message and error are left as they are.
 */
package com.pelsavio.ds.xdr.provision.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * Provision result from UIC
 *
 */
public class ProvisionResponseObject implements Serializable {

	private static final long serialVersionUID = -493257099515438086L;

    /**
     * With these defaults a fresh object reports code 0 and an empty message, and both appear in
     * toString output, while unset data and error are left out.
     */
    private Integer code = 0;
    private String message = "";
    private ProvisionResponseDataObject data;
    private Error error;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String msg) {
        this.message = msg;
    }

    public ProvisionResponseDataObject getData() {
        return data;
    }

    public void setData(ProvisionResponseDataObject data) {
        this.data = data;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public ProvisionResponseObject withCode(Integer code) {
        this.code = code;
        return this;
    }

    public ProvisionResponseObject withMessage(String message) {
        this.message = message;
        return this;
    }

    public ProvisionResponseObject withData(ProvisionResponseDataObject data) {
        this.data = data;
        return this;
    }

    public ProvisionResponseObject withError(Error error) {
        this.error = error;
        return this;
    }

    @Override
    public String toString() {
        final String keyClientCert = "clientCertificate";
        final String keyEtdlRequesterKey = "etdlRequesterKey";
        final String keyApiKey = "apiKey";

        JsonSerializer<ProvisionResponseObject> ser = new JsonSerializer<ProvisionResponseObject>() {
            @Override
            public JsonElement serialize(ProvisionResponseObject src, Type typeOfSrc, JsonSerializationContext context) {
                // A plain Gson avoids calling this serializer again. With no data set, Gson omits
                // the key and getAsJsonObject returns null, so masking is skipped.
                JsonObject obj = new Gson().toJsonTree(src).getAsJsonObject();
                JsonObject dataObj = obj.getAsJsonObject("data");
                if (dataObj != null) {
                    // Same three keys and same remove-then-add steps as
                    // ProvisionResponseDataObject.toString, so the masked keys move to the end of
                    // the data object.
                    if (dataObj.has(keyClientCert)) {
                        dataObj.remove(keyClientCert);
                        dataObj.add(keyClientCert, new JsonPrimitive("****"));
                    }
                    if (dataObj.has(keyEtdlRequesterKey)) {
                        dataObj.remove(keyEtdlRequesterKey);
                        dataObj.add(keyEtdlRequesterKey, new JsonPrimitive("****"));
                    }
                    if (dataObj.has(keyApiKey)) {
                        dataObj.remove(keyApiKey);
                        dataObj.add(keyApiKey, new JsonPrimitive("****"));
                    }
                }

                // Returns the whole tree, so only the nested data values differ from a plain
                // serialization.
                return obj;
            }
        };

        // Giving the type explicitly to toJson selects the registered adapter.
        Gson gson = new GsonBuilder().registerTypeAdapter(ProvisionResponseObject.class, ser).create();
        return gson.toJson(this, ProvisionResponseObject.class);
    }

    /*
     {
     "code": "Request token was not found.", // same as message
     "number": 0,
     "message": "Request token was not found.",
     "innererror": {
     "code": "inner error1 ",
     "innererror": {
     "code": "inner error2",
     "service": "UIC"
     }
     }
     }
     */
    public static class Error implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * These fields are package-private and carry no annotations, so Gson maps them by name,
		 * and innererror must keep that lowercase spelling to match the JSON key.
		 */
		String code;
        /**
         * A nullable Integer, so a missing number stays null rather than becoming 0.
         */
        Integer number;
        String message;
        InnerError1 innererror;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public Integer getNumber() {
            return number;
        }

        public void setNumber(Integer number) {
            this.number = number;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public InnerError1 getInnererror() {
            return innererror;
        }

        public void setInnererror(InnerError1 innererror) {
            this.innererror = innererror;
        }

    }

    public static class InnerError1 implements Serializable {
		private static final long serialVersionUID = 1L;

		String code;
        /**
         * Second level of the chain; it points to InnerError2, which has no further nesting.
         */
        InnerError2 innererror;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public InnerError2 getInnererror() {
            return innererror;
        }

        public void setInnererror(InnerError2 innererror) {
            this.innererror = innererror;
        }
    }

    public static class InnerError2 implements Serializable {
		private static final long serialVersionUID = 1L;

		String code;
        /**
         * Deepest level, which adds the service name beside the code.
         */
        String service;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getService() {
            return service;
        }

        public void setService(String service) {
            this.service = service;
        }

    }

}
