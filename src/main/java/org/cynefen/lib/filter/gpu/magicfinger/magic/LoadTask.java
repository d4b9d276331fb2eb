/*
 * Loads the repository's magic entries in the background and hands the results to a callback on
 * the main thread. run walks MagicRepository's list and skips null entries. Each entry the
 * resolver reports available is refilled from the config.json in its directory via parseConfig;
 * every kept entry is tagged resType 1 and appended to the manager's loadedMagics. A
 * ResultNotifier then delivers that list.
 */
package org.cynefen.lib.filter.gpu.magicfinger.magic;

import java.util.List;

import com.editor.base.lib.resource.magic.MagicPathResolver;
import com.editor.base.lib.resource.magic.MagicRepository;
import com.editor.base.lib.task.TaskExecutor;

class LoadTask implements Runnable {
    final MagicResManager.LoadCallback callback;
    final MagicResManager manager;

    LoadTask(MagicResManager manager, MagicResManager.LoadCallback cb) {
        this.manager = manager;
        this.callback = cb;
    }

    @Override
    public void run() {
        List<MagicRes> resList = MagicRepository.getInstance().getMagicResList();
        MagicPathResolver resolver = new MagicPathResolver(manager.context);
        for (int i = 0; i < resList.size(); i++) {
            MagicRes magicRes = resList.get(i);
            if (magicRes == null) {
                continue;
            }
            try {
                // Only available entries are filled from their parsed config. Other entries are
                // added as the repository returned them.
                if (resolver.isAvailable(magicRes)) {
                    //读取配置
                    String config = MagicResManager.readFile(manager.context, resolver.getMagicDir(magicRes) + "config.json");
                    //解析成 MagicRes 的配置参数
                    magicRes = manager.parseConfig(resolver.getMagicDir(magicRes), config, magicRes);
                }
                // If parseConfig returned null, this line throws, and the catch below drops only
                // that entry while the loop continues.
                magicRes.resType = 1;
                manager.loadedMagics.add(magicRes);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        //异步转同步，通知所有解析完毕
        TaskExecutor.MainThreadExecutor.getInstance().execute(new ResultNotifier(this));
    }
}
