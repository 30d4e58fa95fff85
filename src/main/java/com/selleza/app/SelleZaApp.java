/*
 * Builds the Jersey application from the settings: one MongoDB client, a Morphia datastore mapped
 * to the entities package, a Jackson mapper, and a Shiro security manager whose realm reads from
 * that datastore. It registers the REST resources, the authentication filter and Shiro's exception
 * mapper. It then binds the settings, these shared objects and the service implementations into
 * the injector, the services as singletons. A startup listener pulls the task service, the
 * periodic check and the connection agent service from that injector once the container is up, so
 * they start only after every binding exists.
 */
package com.selleza.app;

import com.selleza.app.configuration.MainConfiguration;
import com.selleza.rest.AliasResource;
import com.selleza.rest.ConnectionAgentResource;
import com.selleza.rest.DeviceResource;
import com.selleza.rest.PermissionsResource;
import com.selleza.security.BasicAuthFilter;
import com.selleza.security.UserRealm;
import com.selleza.services.*;
import com.selleza.services.remoteAgent.AgentCommandFactory;
import com.selleza.services.remoteAgent.ConnectionAgentReservedPortsService;
import com.selleza.services.remoteAgent.ConnectionAgentReservedPortsServiceImpl;
import com.selleza.services.remoteAgent.ConnectionAgentService;
import com.selleza.services.remoteAgent.ConnectionAgentServiceImpl;
import com.selleza.services.remoteAgent.KeyService;
import com.selleza.services.remoteAgent.KeyServiceImpl;
import com.selleza.services.strategies.RulesUpdateStrategyFactory;
import com.selleza.services.strategies.VersionAndUpdatesCheckStrategyFactory;
import com.selleza.tasks.PeriodicCheck;
import com.selleza.tasks.TaskFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.primitives.Primitives;
import com.mongodb.client.MongoClient;

import dev.morphia.Datastore;
import dev.morphia.Morphia;
import dev.morphia.mapping.MapperOptions;

import java.net.InetAddress;

import javax.inject.Singleton;
import javax.ws.rs.ext.ContextResolver;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.web.jaxrs.ExceptionMapper;
import org.apache.shiro.web.jaxrs.ShiroAnnotationFilterFeature;
import org.bson.UuidRepresentation;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.internal.inject.InjectionManager;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.server.spi.AbstractContainerLifecycleListener;
import org.glassfish.jersey.server.spi.Container;

/**
 * The Jersey application: the resources, JSON, bean validation, Shiro security and the binder of
 * the settings and services. Its start starts the task worker, the periodic check and the
 * connection agent server.
 */
public class SelleZaApp extends ResourceConfig {

    public SelleZaApp(MainConfiguration configuration) {
        MongoClient client = MongoDriverProvider.getInstance(configuration);
        Datastore datastore = Morphia.createDatastore(client, configuration.getMongoDatabase(),
                MapperOptions.builder().uuidRepresentation(UuidRepresentation.STANDARD).build());
        // Registers every entity class in the storage package with the mapper now, rather than
        // leaving it to first use.
        datastore.getMapper().mapPackage("com.selleza.storage.entities");
        // Dates are written as ISO-8601 strings instead of numeric timestamps, and unknown JSON
        // properties are ignored instead of failing the request, so clients may send extra fields.
        ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        DefaultSecurityManager securityManager = new DefaultSecurityManager(new UserRealm(datastore));
        // The manager is also set process-wide, so SecurityUtils calls made outside the injector
        // see the same realm.
        SecurityUtils.setSecurityManager(securityManager);

        register(DeviceResource.class);
        register(AliasResource.class);
        register(PermissionsResource.class);
        register(ConnectionAgentResource.class);
        // Jackson's JAX-RS provider asks this resolver for a mapper, so request and response
        // bodies use the same settings as the bound ObjectMapper.
        register(new ObjectMapperResolver(objectMapper));
        register(new BasicAuthFilter(securityManager));
        // Enables Shiro's annotations, such as @RequiresPermissions on resource methods; the
        // ExceptionMapper turns their authorization failures into HTTP responses.
        register(ShiroAnnotationFilterFeature.class);
        register(ExceptionMapper.class);
        // Bean validation failures, for example a missing body on a @NotNull parameter, are
        // described in the response body instead of returning a bare status.
        property(ServerProperties.BV_SEND_ERROR_IN_RESPONSE, true);
        register(new AbstractContainerLifecycleListener() {
            @Override
            public void onStartup(Container container) {
                InjectionManager injectionManager = container.getApplicationHandler().getInjectionManager();
                // Only fetched, not started: the lookup makes the injector create the task service
                // singleton at startup instead of on first use.
                injectionManager.getInstance(DeviceTaskService.class);
                injectionManager.getInstance(PeriodicCheck.class).start();
                // ConnectionAgentServiceImpl is also bound to its own class, so this lookup
                // returns the same singleton that resources reach through ConnectionAgentService.
                injectionManager.getInstance(ConnectionAgentServiceImpl.class).startAsync();
            }
        });
        register(new AbstractBinder() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            protected void configure() {
                // Each setting is bound under its name to its boxed class and, through
                // Primitives.unwrap, to the primitive type, so both @Named Integer and @Named int
                // injection points resolve. For example, "42" arrives as Integer and binds to
                // Integer and int. For a String, unwrap returns String itself.
                configuration.getNamedValues().forEach((name, value) -> bind(value).to((Class) value.getClass())
                        .to(Primitives.unwrap(value.getClass())).named(name));
                // The bind address goes through a factory, so it is resolved at injection and not
                // here; a name that cannot be resolved fails at that point with
                // IllegalArgumentException.
                bindFactory(configuration::getSshBindAddress).to(InetAddress.class).named("sshBindAddress");
                bind(configuration).to(MainConfiguration.class);
                bind(client).to(MongoClient.class);
                bind(datastore).to(Datastore.class);
                bind(objectMapper).to(ObjectMapper.class);
                bind(securityManager).to(SecurityManager.class);
                // Each service is bound from interface to implementation as a singleton, so all
                // resources and services share one instance per interface.
                bind(LogServiceImpl.class).to(LogService.class).in(Singleton.class);
                bind(DeviceLatestServiceImpl.class).to(DeviceLatestService.class).in(Singleton.class);
                bind(ConnectionAddressServiceImpl.class).to(ConnectionAddressService.class).in(Singleton.class);
                bind(DeviceServiceImpl.class).to(DeviceService.class).in(Singleton.class);
                bind(DeviceTagServiceImpl.class).to(DeviceTagService.class).in(Singleton.class);
                bind(DeviceUpdateServiceImpl.class).to(DeviceUpdateService.class).in(Singleton.class);
                bind(ConfigServiceImpl.class).to(ConfigService.class).in(Singleton.class);
                bind(ServiceControlServiceImpl.class).to(ServiceControlService.class).in(Singleton.class);
                bind(PerformanceStatsServiceImpl.class).to(PerformanceStatsService.class).in(Singleton.class);
                bind(RulesServiceImpl.class).to(RulesService.class).in(Singleton.class);
                bind(AliasesServiceImpl.class).to(AliasesService.class).in(Singleton.class);
                bind(PermissionsServiceImpl.class).to(PermissionsService.class).in(Singleton.class);
                bind(ProxyServiceImpl.class).to(ProxyService.class).in(Singleton.class);
                bind(DeviceTaskServiceImpl.class).to(DeviceTaskService.class).in(Singleton.class);
                bind(JschSshServiceImpl.class).to(SshService.class).in(Singleton.class);
                // Bound to both its interface and its own class under one singleton, so the
                // startup listener and users of the interface get the same instance.
                bind(ConnectionAgentServiceImpl.class).to(ConnectionAgentService.class).to(ConnectionAgentServiceImpl.class).in(Singleton.class);
                bind(ConnectionAgentReservedPortsServiceImpl.class).to(ConnectionAgentReservedPortsService.class).in(Singleton.class);
                bind(KeyServiceImpl.class).to(KeyService.class).in(Singleton.class);
                // The agent command factory is given to the SSH server under the SSHD
                // CommandFactory contract.
                bind(AgentCommandFactory.class).to(org.apache.sshd.server.command.CommandFactory.class).in(Singleton.class);
                // Classes with no separate interface are bound as their own contract.
                bindAsContract(TaskFactory.class).in(Singleton.class);
                bindAsContract(PeriodicCheck.class).in(Singleton.class);
                bindAsContract(VersionAndUpdatesCheckStrategyFactory.class).in(Singleton.class);
                bindAsContract(RulesUpdateStrategyFactory.class).in(Singleton.class);
            }
        });
    }

    /**
     * Answers every type with the one shared mapper.
     */
    private static class ObjectMapperResolver implements ContextResolver<ObjectMapper> {
        private final ObjectMapper objectMapper;

        ObjectMapperResolver(ObjectMapper objectMapper) {
            this.objectMapper = objectMapper;
        }

        @Override
        public ObjectMapper getContext(Class<?> type) {
            return objectMapper;
        }
    }
}
