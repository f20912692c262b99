package com.syvotro.lightpad.provider;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reset token lives in this instance, so requestPasswordReset and resetPassword must go
 * through the same handler.
 */
class UserHandler {

        // Fields
        private final PlumProvider provider;
        /**
         * Null until a reset request succeeds. It is not cleared afterwards, so a later
         * resetPassword reuses it.
         */
        private String tokenId = null;

        UserHandler(PlumProvider provider, SQLiteDatabase database) {
            this.provider = provider;
        }

        // 
        // Request the initiation of the password reset process
        // 
        // Preconditions:
        //      email identifies a valid user
        //
        // Postconditions:
        // 		Asks the server to start the forgot password process
        //		 Returns a non-negative code on success
        //		 Returns an appropriate error code on failure
        //
        int requestPasswordReset(String email) {
            Pair<Integer, String> response;
            JSONObject arguments;
            int code;

            // Pass the email to the auth manager
            provider.getAuthManager().resolveCluster(email);

            // Send the request
            try {
                arguments = new JSONObject();
                arguments.put("email", email);

                response = provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.requestPasswordReset, arguments);
                code = ErrorHandler.mapResult(response);

                // If request was successfully sent, save the token ID, if any
                if ((response != null) && (code >= 0)) {
                    arguments = new JSONObject(response.second);
                    tokenId = arguments.optString("tokenid", null);
                }
            } catch (JSONException ex) {
                Log.e("Users", "JSON Exception in refresh");
                code = -8;
            }

            return(code);
        }


        //
        // Reset user password
        //
        // Preconditions:
        //      requestPasswordReset has stored a token id
        //      password should be nonempty
        //
        // Postconditions:
        //      Resets the user password
        //
        // Return:
        //      Returns 0 on success, or an appropriate error code on failure
        //
        int resetPassword(String email, String password) {
            JSONObject arguments;
            int code;

            // Pass the email to the auth manager
            provider.getAuthManager().resolveCluster(email);

            // Send the request
            try {
                arguments = new JSONObject();
                arguments.put("email", email);

                // Returns -7 when this handler has no token from a prior requestPasswordReset.
                if (tokenId == null) {
                    code = -7;
                } else {
                    arguments = new JSONObject();
                    arguments.put("tokenid", tokenId);
                    arguments.put("password", password);

                    code = ErrorHandler.mapResult(provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.resetPassword, arguments));
                }
            } catch (JSONException ex) {
                Log.e("Users", "JSON Exception in refresh");
                code = -8;
            }

            return(code);
        }

        //
        // Create a user
        //
        // Preconditions:
        //      email uniquely identifies a user
        //
        // Postconditions:
        //      Creates the user in the cloud and logs in
        //
        // Return:
        //      Returns the login result on success, or an appropriate error code on failure
        //
        int createUser(String email, String password, String name) {
            Pair<Integer, String> response;
            JSONObject arguments;
            int code;

            // Pass the email to the auth manager
            provider.getAuthManager().resolveCluster(email);

            try {
                arguments = new JSONObject();
                arguments.put("email", email);
                arguments.put("password", password);
                arguments.put("name", name);

                response = provider.getApiClient().sendCloud(PlumRequest.CloudEndpoint.users, arguments);
                code = ErrorHandler.mapResult(response);

                // If the user was created, log in
                if ((response != null) && (code == 0)) {
                    code = provider.getAuthManager().addToken(email, password);
                }
            } catch (JSONException ex) {
                Log.e("Users", "JSON Exception in refresh");
                code = -8;
            }

            return(code);
        }
}
