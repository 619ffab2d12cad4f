/*
 * Wraps a commons-pool2 GenericObjectPool of sockets so that callers can borrow a connection,
 * return it when done, or invalidate it after a failure. Each of these failures is rethrown as a
 * RuntimeException that carries the cause. initPool closes any existing pool before it builds a
 * new one, so calling it again replaces the pool. Close and destroy both shut the current pool.
 */
package cn.bribedex.sign.soft.util;

import cn.bribedex.sign.soft.ISocketChecker;
import cn.bribedex.sign.soft.bean.SignConfig;

import java.io.Closeable;
import java.net.Socket;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class SocketPool implements Closeable {


    private GenericObjectPool<Socket> internalPool;


    /**
     * Leaves the pool unset. initPool must run before getResource or the return methods, which use
     * internalPool without a null check.
     */
    public SocketPool() {
    }

    public SocketPool(SignConfig conf,ISocketChecker checker) {
        // Takes the pool settings from the config and builds a SocketFactory that opens
        // connections with the same config.
        this(conf.getPool(),new SocketFactory(conf,checker));
    }


    public SocketPool(final GenericObjectPoolConfig poolConfig, PooledObjectFactory<Socket> factory) {
        this.initPool(poolConfig, factory);
    }

    /**
     * Returns -1 instead of a count when the pool was never built or is closed, so an inactive
     * pool can be told apart from an empty one.
     */
    public int getNumIdle() {
        if (this.isPoolActive()) {
            return this.internalPool.getNumIdle();
        } else {
            return -1;
        }
    }

    public int getNumActive() {
        if (this.isPoolActive()) {
            return this.internalPool.getNumActive();
        } else {
            return -1;
        }
    }

    public int getNumWaiters() {
        if (this.isPoolActive()) {
            return this.internalPool.getNumWaiters();
        } else {
            return -1;
        }
    }


    public void close() {
        closeInternalPool();
    }

    public void destroy() {
        closeInternalPool();
    }

    /**
     * A borrow fails if a new socket cannot be created or if a socket fails activation; either way
     * the error comes back wrapped.
     */
    public Socket getResource() {
        try {
            return this.internalPool.borrowObject();
        } catch (Exception e) {
            throw new RuntimeException("从连接池获取加密机连接失败", e);
        }
    }

    public void returnResource(Socket socket) {
        // A null socket is ignored, so cleanup code can call this even when borrowing failed.
        if (socket != null) {
            try {
                this.internalPool.returnObject(socket);
            } catch (Exception e) {
                throw new RuntimeException("归还加密机连接到连接池失败", e);
            }
        }
    }

    public void returnBrokenResource(Socket socket) {
        if(socket == null){
            return;
        }
        try{
            // Invalidating instead of returning makes the pool destroy the socket through the
            // factory, so it is never lent out again.
            this.internalPool.invalidateObject(socket);
        }catch(Exception e){
            throw new RuntimeException("归还不可用的加密机连接到连接池失败", e);
        }

    }

    public void initPool(GenericObjectPoolConfig poolConfig, PooledObjectFactory<Socket> factory) {
        if (this.internalPool != null) {
            closeInternalPool();
        }
        this.internalPool = new GenericObjectPool<>(factory, poolConfig);
    }

    private void closeInternalPool() {
        // An already closed pool is skipped, so calling close and then destroy does not close it
        // twice.
        if (this.internalPool != null && !this.internalPool.isClosed()) {
            try {
                this.internalPool.close();
            } catch (Exception e) {
                throw new RuntimeException("关闭加密机连接池失败", e);
            }
        }
    }

    private boolean isPoolActive() {
        return this.internalPool != null && !this.internalPool.isClosed();
    }

}
