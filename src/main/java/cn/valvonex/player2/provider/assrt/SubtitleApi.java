package cn.valvonex.player2.provider.assrt;

import a6.f_2;
import a6.t_2;

import cn.valvonex.player2.provider.assrt.entity.SubtitleResponse;

import y5.d_2;

interface SubtitleApi {

    /**
     * searchSubtitles passes pageSize as cnt and pageNum as pos. It always sends filelist 1 and
     * is_file 0.
     */
    @f_2("sub/search")
    d_2<SubtitleResponse> search(
            @t_2("token")
                    String token,
            @t_2("q")
                    String query, @t_2("filelist") int filelist,
            @t_2("is_file") int isFile, @t_2("no_muxer") int no_muxer,
            @t_2("cnt")
                    int left,
            @t_2("pos")
                    int offset);

    /**
     * getFirstSubtitleUrl reads only the url of the first entry in sub.subs of this response.
     */
    @f_2("sub/detail")
    d_2<SubtitleResponse> getDetail(
            @t_2("token")
                    String token,
            @t_2("id")
                    String id
    );
}
