package org.test.flashtest.browser.callback;

/**
 * 3개의 파라미터를 받는 callback 추상 class, 리턴값을 받지 않는다.
 * @param <T1>0번째 파라미터 type
 * @param <T2>1번째 파라미터 type
 * @param <T3>2번째 파라미터 type
 */
public abstract class Callback3<T1, T2, T3> {

    /**
     * Called with three arguments; no result is returned.
     */
    public abstract void accept(T1 first, T2 second, T3 third);

}
