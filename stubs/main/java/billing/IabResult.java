// Stand-in for Google Play billing's layer (IabHelper): a request's result; response 0 is success.
package billing;

public class IabResult
{
    public final int response;
    public final String message;

    public IabResult(int response, String message)
    {
        this.response = response;
        this.message = message;
    }

    public int getResponse()
    {
        return response;
    }

    public String getMessage()
    {
        return message;
    }

    public boolean isSuccess()
    {
        return response == 0;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    @Override
    public String toString()
    {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
