// Stand-in for the platform class kd.bos.kdtx.sdk.session.tcc.TCCGlobalSession: runs a TCC try branch; here the remote side accepts it.
package kd.bos.kdtx.sdk.session.tcc;

import kd.bos.db.DBRoute;

public class TCCGlobalSession {
    public static void Try(String branchName, String cloud, String app, String service, Object param, String businessKey, DBRoute route) {
        System.err.println("[TCC] " + branchName + " " + cloud + "/" + app + "/" + service + " accepted");
    }
}
