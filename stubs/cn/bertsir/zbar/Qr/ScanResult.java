// Stand-in for the zbar scanner library (cn.bertsir.zbar), written for this
// project because no reachable registry serves the library.
package cn.bertsir.zbar.Qr;

public class ScanResult {

    public String content;

    public ScanResult(String content) {
        this.content = content;
    }
}
