package org.test.flashtest.browser.callback;

import java.util.HashMap;

/**
 * 하나의 Task에 대한 실행 메소드와 추가 정보(Extras)를 가진다.<br>
 */
public abstract class TaskWithExtras<T> {
    
    /**
     * Created on the first putExtra and dropped by removeExtras, so it can be null at any time.
     */
    private HashMap<String, T> extras;
    
    public abstract void run(T attachedData);
    
    /**
     * 추가 정보(extras)를 얻는다.
     * @param key map의 key값(string)
     * @return 저장된 value값, 없으면 null
     */
    public final T getExtra(String key){
        // Returns null both for a missing key and for a key stored with a null value.
        if (extras == null)
            return null;
        return extras.get(key);
    }
    
    /**
     * 추가 정보(extras)를 추가한다.
     * @param key map의 key값(string)
     * @param value 저장할 value값
     */
    public final void putExtra(String key, T value){
        // No synchronization, so a task shared across threads needs outside locking.
        if (extras == null)
            extras = new HashMap<String, T>();
        extras.put(key, value);
    }
    
    /**
     * 지정한 추가 정보(extras)를 지운다.
     * @param key map의 key값(string)
     */
    public final void removeExtra(String key){
        if (extras != null)
            extras.remove(key);
    }
    
    /**
     * 추가 정보(extras)를 모두 지운다.
     */
    public final void removeExtras(){
        // A later putExtra creates a fresh empty map.
        extras = null;
    }
}
