package cn.jiguang.ads.example;

import cn.jpush.android.service.JCommonService;

/**
 * The app's own core service, declared in the app's process.
 */
public class ExampleService extends JCommonService {
}
