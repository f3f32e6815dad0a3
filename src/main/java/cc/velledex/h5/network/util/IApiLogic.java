package cc.velledex.h5.network.util;

/**
 * The API client of one owner (T, an activity): it gives the service proxies and is told when its
 * owner starts and stops.
 */
public interface IApiLogic<T> {

    <L> L logic(Class<L> api);

    void register(T owner);

    void unregister(T owner);
}
