package net.dorrerex.yosar.UI.Activities;

import f.d0;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Both callbacks are empty, so the response body and any failure are discarded.
 */
class ResponseCallback implements Callback<d0>{

    @Override
    public void onResponse(Call<d0> call, Response<d0> response) {
    }

    @Override
    public void onFailure(Call<d0> call, Throwable t) {
    }
}
