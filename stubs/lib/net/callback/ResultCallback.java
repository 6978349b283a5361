// Replacement of the maker's HTTP helper library (lib.net): receives the body of a posted request's
// response. Also serves lib.http.callback.ResponseCallback.
package lib.net.callback;

public interface ResultCallback {
    void onResult(String result);
}
