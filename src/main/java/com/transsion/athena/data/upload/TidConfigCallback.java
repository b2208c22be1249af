/*
 * Abstract callback receiving a tid's configuration bean; UploadController implements it inline.
 */
package com.transsion.athena.data.upload;

import com.transsion.athena.entry.config.TidConfigBean;

/**
 * 更新 tid 的配置类
 *
 */
abstract public class TidConfigCallback {

    abstract public void onTidConfig(TidConfigBean configBean);

}
