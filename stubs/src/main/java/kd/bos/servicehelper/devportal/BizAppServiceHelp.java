// Stand-in for the platform class kd.bos.servicehelper.devportal.BizAppServiceHelp: the application of a form (its number's prefix).
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNumber) {
        if (formNumber == null) {
            return null;
        }
        int at = formNumber.indexOf('_');
        return at > 0 ? formNumber.substring(0, at) : formNumber;
    }
}
