/*
 * Turns Cirrus library-service error replies into typed checked exceptions. A static table maps
 * each error code to a CirrusException subclass, using both the package-qualified Coral RPC form
 * and the bare AWS form. throwMappedException looks a code up, creates the matching subclass by
 * reflection and throws it; if the code is unknown, it throws a plain CirrusException whose
 * message is the code. validateAwsResponse reads the code from an AWS reply's Error object.
 * validateCoralRpcResponse compares the request and response type names and treats any mismatch as
 * an error named by the response type. Both return normally when the reply looks successful.
 */
package com.amazon.mp3.net.cirrus;

import com.amazon.mp3.net.AbstractHttpClient;
import com.amazon.mp3.util.Log;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance members and serves only as a namespace for the static validators and the
 * nested exception types.
 */
public abstract class CirrusExceptions {

    private static final String LOGTAG = "CirrusExceptions";
    /**
     * Lookup from error code to exception class, filled once by the static block and only read
     * afterwards. Each subclass is listed under two keys, such as
     * "com.amazon.cirrus.libraryservice#StorageLimitException" and "StorageLimitException", so one
     * table serves both reply formats.
     */
    private static final HashMap<String,Class<? extends CirrusException>> EXCEPTION_TYPE_MAP = new HashMap<String, Class<? extends CirrusException>>();

    static {
        // A code left out of this table still causes an exception, but only the base
        // CirrusException, so a caller catching the specific subclass would not see it.
        EXCEPTION_TYPE_MAP.put(AuthenticationException.CORAL_RPC_ID, AuthenticationException.class);
        EXCEPTION_TYPE_MAP.put(AuthenticationException.AWS_ID, AuthenticationException.class);

        EXCEPTION_TYPE_MAP.put(InvalidParameterException.CORAL_RPC_ID, InvalidParameterException.class);
        EXCEPTION_TYPE_MAP.put(InvalidParameterException.AWS_ID, InvalidParameterException.class);

        EXCEPTION_TYPE_MAP.put(StorageException.CORAL_RPC_ID, StorageException.class);
        EXCEPTION_TYPE_MAP.put(StorageException.AWS_ID, StorageException.class);

        EXCEPTION_TYPE_MAP.put(CirrusGeneralException.CORAL_RPC_ID, CirrusGeneralException.class);
        EXCEPTION_TYPE_MAP.put(CirrusGeneralException.AWS_ID, CirrusGeneralException.class);

        EXCEPTION_TYPE_MAP.put(InvalidTermsOfServiceException.CORAL_RPC_ID, InvalidTermsOfServiceException.class);
        EXCEPTION_TYPE_MAP.put(InvalidTermsOfServiceException.AWS_ID, InvalidTermsOfServiceException.class);

        EXCEPTION_TYPE_MAP.put(AccountNotFoundException.CORAL_RPC_ID, AccountNotFoundException.class);
        EXCEPTION_TYPE_MAP.put(AccountNotFoundException.AWS_ID, AccountNotFoundException.class);

        EXCEPTION_TYPE_MAP.put(AccountLockedException.CORAL_RPC_ID, AccountLockedException.class);
        EXCEPTION_TYPE_MAP.put(AccountLockedException.AWS_ID, AccountLockedException.class);

        EXCEPTION_TYPE_MAP.put(InvalidCustomerException.CORAL_RPC_ID, InvalidCustomerException.class);
        EXCEPTION_TYPE_MAP.put(InvalidCustomerException.AWS_ID, InvalidCustomerException.class);

        EXCEPTION_TYPE_MAP.put(FileBinaryDataNotFoundException.CORAL_RPC_ID, FileBinaryDataNotFoundException.class);
        EXCEPTION_TYPE_MAP.put(FileBinaryDataNotFoundException.AWS_ID, FileBinaryDataNotFoundException.class);

        EXCEPTION_TYPE_MAP.put(MetadataNotFoundException.CORAL_RPC_ID, MetadataNotFoundException.class);
        EXCEPTION_TYPE_MAP.put(MetadataNotFoundException.AWS_ID, MetadataNotFoundException.class);

        EXCEPTION_TYPE_MAP.put(StorageLimitException.CORAL_RPC_ID, StorageLimitException.class);
        EXCEPTION_TYPE_MAP.put(StorageLimitException.AWS_ID, StorageLimitException.class);

        EXCEPTION_TYPE_MAP.put(DownloadLimitationBreachException.CORAL_RPC_ID, DownloadLimitationBreachException.class);
        EXCEPTION_TYPE_MAP.put(DownloadLimitationBreachException.AWS_ID, DownloadLimitationBreachException.class);

        EXCEPTION_TYPE_MAP.put(PurchaseException.CORAL_RPC_ID, PurchaseException.class);
        EXCEPTION_TYPE_MAP.put(PurchaseException.AWS_ID, PurchaseException.class);

        EXCEPTION_TYPE_MAP.put(OrderNotFoundException.CORAL_RPC_ID, OrderNotFoundException.class);
        EXCEPTION_TYPE_MAP.put(OrderNotFoundException.AWS_ID, OrderNotFoundException.class);
    }

    /**
     * Never returns normally, because every path ends in a throw. A known code yields its
     * registered subclass, built through the no-argument constructor and so carrying no message.
     * An unknown code such as "SomeNewException" yields a base CirrusException whose message is
     * the code itself.
     */
    private static void throwMappedException(final String mappedType) throws CirrusException  {
        Class<? extends CirrusException> detectedException = EXCEPTION_TYPE_MAP.get(mappedType);

        if (null != detectedException) {
            CirrusException e;
            try {
                // newInstance can fail with a reflection exception; the catch keeps the caller
                // receiving a CirrusException instead.
                e = (CirrusException) detectedException.newInstance();
            } catch (Exception ignore) {
                Log.error(LOGTAG, "yo dawg...", ignore);
                e = new CirrusException(mappedType);
            }
            throw e;
        }
        throw new CirrusException(mappedType);
    }

    /**
     * Validates an AWS cirrus response.
     *
     * @param client The client with the response in it.
     * @throws CirrusException if a recognizable Cirrus AWS exception is found
     */
    public static void validateAwsResponse(CirrusHttpClient client) throws CirrusException {
        int status = client.getStatusCode();

        // Only statuses 400 through 500 inclusive are inspected, and everything else returns
        // without reading the body. Inside that range the reply must hold an Error object with a
        // Code string: {"Error":{"Code":"AccountLockedException"}} becomes AccountLockedException.
        if (status != 200 && (status > 399 && status <= 500)) {
            try {
                JSONObject errorJson = null;
                JSONObject result = client.getResult();

                errorJson = result.getJSONObject("Error");

                String mappedType = errorJson.getString("Code");

                throwMappedException(mappedType);
            } catch (JSONException e) {
                throw new CirrusException("Invalid JSON in response");
            } catch (AbstractHttpClient.IncompleteResultException e) {
                throw new CirrusException("HttpClient said IncompleteResult");
            }
        }
    }

    /**
     * Validates a coral RPC response
     *
     * @param request The request made to create the response.
     * @param response The response to validate.
     * @throws CirrusException if a recognizable Cirrus JSON RPC exception is found
     */
    public static void validateCoralRpcResponse(JSONObject request, JSONObject response) throws CirrusException {
        // This is an unchecked exception, unlike every other failure path in this class.
        if (null == response || null == request) {
            // You should always have a request and you should always have a response
            throw new IllegalArgumentException("neither request nor response may be null");
        }

        try {
            // The request type comes from Input.__type and the response type from Output.__type. A
            // response without Output raises JSONException and ends in the generic invalid-JSON
            // exception, not a mapped one.
            String requestName = request.getJSONObject("Input").getString("__type");
            JSONObject output = response.getJSONObject("Output");
            String responseName = output.getString("__type");
            // grab everything before "Request" or "Response"
            Pattern typeExtractor = Pattern.compile("^(.+)(Request|Response)$");

            Matcher requestMatcher = typeExtractor.matcher(requestName);
            Matcher responseMatcher = typeExtractor.matcher(responseName);

            // To pass, both names must match the pattern, share the same stem and end in Request
            // and Response respectively. "com.amazon.cirrus.libraryservice#GetPlaylistsRequest"
            // paired with "...#GetPlaylistsResponse" passes, since both stems are
            // "com.amazon.cirrus.libraryservice#GetPlaylists". A response typed
            // "com.amazon.cirrus.libraryservice#AuthenticationException" fails the pattern, so
            // AuthenticationException is thrown.
            if (!requestMatcher.find()
                    || !responseMatcher.find()
                    || !requestMatcher.group(1).equals(responseMatcher.group(1))
                    || !requestMatcher.group(2).equals("Request")
                    || !responseMatcher.group(2).equals("Response")) {

                // The full response type name, package prefix included, is the lookup key, which
                // is why the table also holds the CORAL_RPC_ID forms.
                throwMappedException(responseName);
            }
        } catch (JSONException e) {
            throw new CirrusException("Invalid JSON in response");
        }
    }

    /**
     * Base of every mapped error. Reflection in throwMappedException relies on the no-argument
     * constructor for subclasses, and the message constructor carries an unmapped code or a
     * parse-failure description.
     */
    public static class CirrusException extends Exception {
        private static final long serialVersionUID = 4800598777654572917L;
        CirrusException() {}
        CirrusException(final String msg) {
            super(msg);
        }
    }

    /**
     * Each subclass adds only its two lookup codes. CORAL_RPC_ID is the package-qualified name
     * compared against Output.__type, and AWS_ID is the bare name compared against Error.Code.
     */
    public static class AuthenticationException extends CirrusException {
        static final String CORAL_RPC_ID = "com.amazon.cirrus.libraryservice#AuthenticationException";
        static final String AWS_ID = "AuthenticationException";

        private static final long serialVersionUID = -3393072479750412408L;
    }

    public static class InvalidParameterException extends CirrusException  {
        static final String CORAL_RPC_ID = "com.amazon.cirrus.libraryservice#InvalidParameterException";
        static final String AWS_ID = "InvalidParameterException";

        private static final long serialVersionUID = 8814179941284954915L;
    }

    public static class StorageException extends CirrusException  {
        static final String CORAL_RPC_ID = "com.amazon.cirrus.libraryservice#StorageException";
        static final String AWS_ID = "StorageException";

        private static final long serialVersionUID = -1100481162383260770L;
    }

    public static class CirrusGeneralException extends CirrusException  {
        static final String CORAL_RPC_ID = "com.amazon.cirrus.libraryservice#CirrusGeneralException";
        static final String AWS_ID = "CirrusGeneralException";

        private static final long serialVersionUID = -7284314328369025416L;
    }

    public static class InvalidTermsOfServiceException extends CirrusException  {
        static final String CORAL_RPC_ID = "com.amazon.cirrus.libraryservice#InvalidTermsOfServiceException";
        static final String AWS_ID = "InvalidTermsOfServiceException";

        private static final long serialVersionUID = 2222568069460491583L;
    }

    public static class AccountNotFoundException extends CirrusException  {
        static final String CORAL_RPC_ID = "com.amazon.cirrus.libraryservice#AccountNotFoundException";
        static final String AWS_ID = "AccountNotFoundException";

        private static final long serialVersionUID = -4322759418857140647L;
    }

    public static class AccountLockedException extends CirrusException  {
        static final String CORAL_RPC_ID = "com.amazon.cirrus.libraryservice#AccountLockedException";
        static final String AWS_ID = "AccountLockedException";

        private static final long serialVersionUID = -6416433058751882213L;
    }

    public static class InvalidCustomerException extends CirrusException  {
        static final String CORAL_RPC_ID = "com.amazon.cirrus.libraryservice#InvalidCustomerException";
        static final String AWS_ID = "InvalidCustomerException";

        private static final long serialVersionUID = 5166850701800525404L;
    }

    public static class FileBinaryDataNotFoundException extends CirrusException  {
        static final String CORAL_RPC_ID = "com.amazon.cirrus.libraryservice#FileBinaryDataNotFoundException";
        static final String AWS_ID = "FileBinaryDataNotFoundException";

        private static final long serialVersionUID = 9065986319747094323L;
    }

    public static class MetadataNotFoundException extends CirrusException  {
        static final String CORAL_RPC_ID = "com.amazon.cirrus.libraryservice#MetadataNotFoundException";
        static final String AWS_ID = "MetadataNotFoundException";

        private static final long serialVersionUID = -7533566344058422425L;
    }

    public static class StorageLimitException extends CirrusException  {
        static final String CORAL_RPC_ID = "com.amazon.cirrus.libraryservice#StorageLimitException";
        static final String AWS_ID = "StorageLimitException";

        private static final long serialVersionUID = -5716060942078811454L;
    }

    public static class DownloadLimitationBreachException extends CirrusException  {
        static final String CORAL_RPC_ID = "com.amazon.cirrus.libraryservice#DownloadLimitationBreachException";
        static final String AWS_ID = "DownloadLimitationBreachException";

        private static final long serialVersionUID = 1979997605873364170L;
    }

    public static class PurchaseException extends CirrusException  {
        static final String CORAL_RPC_ID = "com.amazon.cirrus.libraryservice#PurchaseException";
        static final String AWS_ID = "PurchaseException";

        private static final long serialVersionUID = 1979997605873364170L;
    }

    public static class OrderNotFoundException extends CirrusException  {
        static final String CORAL_RPC_ID = "com.amazon.cirrus.libraryservice#OrderNotFoundException";
        static final String AWS_ID = "OrderNotFoundException";

        private static final long serialVersionUID = -7600242321903116278L;
    }
}
