/*
 * Uploads a local file as a JPEG avatar for the agent's user name through the REST API and hands
 * the raw HTTP response to the Response object. The Request supplies the file path and a square
 * flag, which runAgent reads on each attempt. If the server answers 403 once, runAgent reconnects
 * and tries again; a second 403 or any other Retrofit error propagates to the caller.
 */
package com.velrovia.standby_vanilla.runnables;

import android.widget.Toast;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.L;

import java.io.File;

import retrofit.RetrofitError;
import retrofit.mime.TypedFile;

public class UploadUserPhotoRunnable extends AgentRunnable<UploadUserPhotoRunnable.Request, UploadUserPhotoRunnable.Response> {

    public UploadUserPhotoRunnable(MobileAgent agent, UploadUserPhotoRunnable.Request request, UploadUserPhotoRunnable.Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Exception {

        retrofit.client.Response uploadResponse = null;
        // Retry trace: the first pass runs with 2, and a 403 then reconnects; the pre-decrement
        // leaves 1, so the loop repeats. A 403 on that pass fails the > 1 test and is rethrown. A
        // success sets 0, and --0 gives -1, which ends the loop.
        int numberOfRetries = 2;

        do {
            try {

                String fileLocationString = mRequest.getFileLocation();
                boolean asSquare = mRequest.getAsSquare();

                L.v("Accessing temp file at location {0}", fileLocationString);
                // A null location makes the File constructor throw NullPointerException, which the
                // RetrofitError catch does not handle.
                File fileToUpload = new File(fileLocationString);

                // A missing path is never a file, so this branch runs exactly when the path does
                // not exist.
                if (!fileToUpload.exists() && !fileToUpload.isFile()) {
                    L.w("could not write Bitmap to local File!");
                    Toast.makeText(mService, "An error occurred, please try again later", Toast.LENGTH_SHORT).show();
                    // Returning here leaves the response data null and shows only the toast to the
                    // user.
                    return;
                } else {
                    L.v("File .exists() and .isFile() are true. Location: {0}", fileLocationString);
                }

                TypedFile typedImage = new TypedFile("image/jpeg", fileToUpload);
                L.v("Starting upload");
                uploadResponse = RestApi.getInstance().getStandByApi().uploadUserAvatar(mAgent.getUsername(), asSquare, typedImage);
                numberOfRetries = 0;
            } catch (RetrofitError e) {
                if (numberOfRetries > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    // Reconnect and retry once on 403
                    RestApi.getInstance().reconnect();
                } else {
                    throw e;
                }
            }
        } while (--numberOfRetries > 0);

        mResponse.setData(uploadResponse);
    }

    public static class Request extends AgentRequest {
        private String _fileLocation = null;
        /**
         * Defaults to false when setAsSquare is never called.
         */
        private boolean _asSquare = false;

        public Request setFileLocation(String location) {
            this._fileLocation = location;
            return this;
        }

        public String getFileLocation() {
            return _fileLocation;
        }

        public Request setAsSquare(boolean asSquare) {
            this._asSquare = asSquare;
            return this;
        }

        public boolean getAsSquare() {
            return _asSquare;
        }

        public Request() {
            super();
        }
    }

    public static class Response extends AgentResponse {
        retrofit.client.Response mData = null;

        public void setData(retrofit.client.Response data) {
            mData = data;
        }

        public retrofit.client.Response getData() {
            return mData;
        }
    }
}
