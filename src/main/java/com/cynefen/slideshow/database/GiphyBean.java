/*
 * Holds the parts of a Giphy response that the app reads: the status, the paging offset and count,
 * and for each GIF its id and the URLs of its fixed-width animated and still renditions. Gson
 * fills the private fields by name, so fields such as fixed_width must keep the JSON key spelling.
 * A key missing from the response leaves its field null or 0.
 */
package com.cynefen.slideshow.database;

import java.util.List;

/**
 * A Giphy search or trending response, read with Gson.
 */
public class GiphyBean {
    private MetaBean meta;
    private PaginationBean pagination;
    private List<DataBean> data;

    public MetaBean getMeta() {
        return meta;
    }

    public PaginationBean getPagination() {
        return pagination;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class MetaBean {
        private int status;

        public int getStatus() {
            return status;
        }
    }

    public static class PaginationBean {
        private int offset;
        private int count;

        public int getOffset() {
            return offset;
        }

        public int getCount() {
            return count;
        }
    }

    public static class DataBean {
        private String id;
        private ImagesBean images;

        public String getId() {
            return id;
        }

        public ImagesBean getImages() {
            return images;
        }
    }

    public static class ImagesBean {
        private ImageBean fixed_width;
        private ImageBean fixed_width_still;

        public ImageBean getFixed_width() {
            return fixed_width;
        }

        public ImageBean getFixed_width_still() {
            return fixed_width_still;
        }
    }

    public static class ImageBean {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
