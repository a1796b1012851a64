/*
 * Retrofit interface with two GET calls relative to the base address, both parsed into
 * SubtitleResponse: sub/search for a keyword and sub/detail for one id. Each call needs the token
 * as a query parameter.
 */
package cn.valvonex.player2.provider.assrt;

import retrofit2.http.GET;
import retrofit2.http.Query;

import cn.valvonex.player2.provider.assrt.entity.SubtitleResponse;

import retrofit2.Call;

interface SubtitleApi {

    @GET("sub/search")
    Call<SubtitleResponse> search(
            @Query("token")
                    String token,
            @Query("q")
                    String query, @Query("filelist") int filelist,
            @Query("is_file") int isFile, @Query("no_muxer") int no_muxer,
            @Query("cnt")
                    int left,
            @Query("pos")
                    int offset);

    @GET("sub/detail")
    Call<SubtitleResponse> getDetail(
            @Query("token")
                    String token,
            @Query("id")
                    String id
    );
}
