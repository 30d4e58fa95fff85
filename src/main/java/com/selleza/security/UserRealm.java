/*
 * A Shiro realm that finds users by username in the datastore and checks the submitted password
 * against the stored salted hash, with the User entity itself as the principal. The static hash
 * method uses the same algorithm and iteration count as the realm's matcher, so hashes it produces
 * are what login later compares against. Authorization caching is off, so permissions are rebuilt
 * from the principal's User on every check.
 */
package com.selleza.security;

import com.selleza.storage.entities.User;

import dev.morphia.Datastore;
import dev.morphia.query.filters.Filters;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.crypto.hash.Sha256Hash;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.ByteSource;

/**
 * Users of the "users" collection: a salted SHA-256 password hash and permission strings. The
 * principal is the User.
 */
public class UserRealm extends AuthorizingRealm {
    /**
     * Shared by hash() and the matcher. Changing it makes every stored hash stop matching.
     */
    private static final int ITERATIONS = 1024;
    private final Datastore datastore;

    public UserRealm(Datastore datastore) {
        this.datastore = datastore;
        HashedCredentialsMatcher matcher = new HashedCredentialsMatcher(Sha256Hash.ALGORITHM_NAME);
        matcher.setHashIterations(ITERATIONS);
        setCredentialsMatcher(matcher);
        setAuthorizationCachingEnabled(false);
    }

    /**
     * Returns the hex of SHA-256 over the salt and password, iterated 1024 times. Store the result
     * as the user's passwordHash together with this same salt string.
     */
    public static String hash(String password, String salt) {
        return new Sha256Hash(password, salt, ITERATIONS).toHex();
    }

    /**
     * The user of the current request, or null.
     */
    public static User currentUser() {
        // Null when the subject bound to this thread is not logged in.
        return (User) SecurityUtils.getSubject().getPrincipal();
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        User user = datastore.find(User.class).filter(Filters.eq("username", ((UsernamePasswordToken) token).getUsername())).first();
        // Returning null for an unknown username makes Shiro fail the login. The salt is handed to
        // the matcher so it rehashes the submitted password with it before comparing.
        return user == null ? null : new SimpleAuthenticationInfo(user, user.getPasswordHash(), ByteSource.Util.bytes(user.getSalt()), getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        info.setStringPermissions(((User) principals.getPrimaryPrincipal()).getPermissions());
        return info;
    }
}
