package com.evrovan.singlegame.sdk.bean;

import java.util.List;

/**
 * Games the server wants downloaded silently (the preheat list).
 */
public class SilentDownloadListBean {
    public List<GameBean> pageList;
}
