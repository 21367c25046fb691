// Stand-in for the platform class kd.bos.url.UrlService: the server's base URL.
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return "http://localhost:8080";
    }
}
