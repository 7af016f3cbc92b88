/*
 * Receives the outcome of a Retrofit call whose body is a raw OkHttp ResponseBody, with one method
 * for a reply and one for a failure.
 */
package net.dorrerex.yosar.UI.Activities;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ResponseCallback implements Callback<ResponseBody>{

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
    }
}
