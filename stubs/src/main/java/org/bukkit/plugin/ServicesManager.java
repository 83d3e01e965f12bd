// Stand-in for Bukkit's services manager: one provider per service type.
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Priority is ignored and one provider is kept per type, where Bukkit keeps all, ranked.
 */
public class ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> registrations = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registrations.put(service, new RegisteredServiceProvider<>(service, provider, plugin));
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) registrations.get(service);
    }

    public void unregisterAll(Plugin plugin) {
        registrations.values().removeIf(registration -> registration.getPlugin() == plugin);
    }
}
