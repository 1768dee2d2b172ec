// Stand-in for the ONE store in-app purchase plugin's Response (com.skplanet.dodo.pdu): the parsed
// answer of a plugin request, with the fields that the app reads.
package com.skplanet.dodo.pdu;

import java.util.ArrayList;
import java.util.List;

public class Response {
    public Result result;

    public Response(Result result) {
        this.result = result;
    }

    public static class Result {
        public String code;
        public String message;
        public String txid;
        public String receipt;
        public List<Product> product = new ArrayList<Product>();

        public Result(String code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            return "code=" + code + " message=" + message + " txid=" + txid + " product=" + product;
        }
    }

    public static class Product {
        public String id;
        public String name;
        public String kind;
        public Double price;
        public String startDate;
        public Status status;

        @Override
        public String toString() {
            return "{id=" + id + " name=" + name + " kind=" + kind + " price=" + price + "}";
        }
    }

    public static class Status {
        public String code;
        public String message;
    }

    @Override
    public String toString() {
        return "Response{" + result + "}";
    }
}
