/*
 * Creates, checks and closes the sockets that a commons-pool2 pool lends out. Each socket is
 * opened through one shared, lazily built api client, using the host, port and password from the
 * config. A socket is valid when it is open and connected and, if a checker was given, passes that
 * checker's test. Activation runs when a socket is borrowed and rejects a closed or disconnected
 * socket with a BaseException.
 */
package cn.bribedex.sign.soft.util;

import cn.bribedex.sign.soft.ISocketChecker;
import cn.bribedex.sign.soft.bean.SignConfig;
import cn.bribedex.sign.soft.exception.BaseException;
import cn.bribedex.sign.soft.impl.SignServiceImpl;

import com.fri.ctid.security.sdt.api;

import java.net.Socket;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;

class SocketFactory implements PooledObjectFactory<Socket> {

    /**
     * Static, so every factory opens connections through the same client; volatile so the
     * double-checked creation in getClient publishes it safely.
     */
    private static volatile api client;

    private SignConfig conf;
    private ISocketChecker checker;

    public SocketFactory(SignConfig conf, ISocketChecker checker){
        this.conf = conf;
        this.checker = checker;
    }

    @Override
    public PooledObject<Socket> makeObject() throws Exception {
        Socket socket = null;
        try {
            socket = getClient().initSecurityServerConnection(conf.getHost(), conf.getPort(), conf.getPasswd());
            // A null socket becomes an exception, so the pool never holds a null object; the catch
            // below wraps it again with the cause.
            if(socket == null){
                throw new RuntimeException("连接密码机失败");
            }
        } catch (Exception e) {
            // Close a half-made socket so a failed creation does not leave it open.
            if(socket != null){
                try{socket.close();} catch(Exception ex){}
            }
            throw new RuntimeException("连接密码机失败", e);
        }
        return new DefaultPooledObject<>(socket);
    }

    @Override
    public void destroyObject(PooledObject<Socket> pooledObject) throws Exception {
        Socket socket = pooledObject.getObject();
        // Close errors are ignored because the socket is being discarded either way.
        try{socket.close();}catch(Exception e){}
    }

    @Override
    public boolean validateObject(PooledObject<Socket> pooledObject) {
        Socket s = pooledObject.getObject();
        try {
            if(s.isClosed() || !s.isConnected()){
                return false;
            }
            // Without a checker, an open and connected socket counts as valid.
            if(checker == null){
                return true;
            }
            return checker.check(s);
        } catch (Exception e) {
            // Any error from the checker marks the socket invalid, so the pool drops it rather
            // than lending it.
            return false;
        }
    }

    @Override
    public void activateObject(PooledObject<Socket> pooledObject) throws Exception {
        Socket s = pooledObject.getObject();
        if(s.isClosed() || !s.isConnected()){
            throw new BaseException("连接已断开");
        }
    }

    /**
     * Nothing is reset when a socket goes back to the pool.
     */
    @Override
    public void passivateObject(PooledObject<Socket> pooledObject) throws Exception {

    }

    private api getClient() {
        if (client == null) {
            // The lock is the SignServiceImpl class object, shared by all factories; the inner
            // null check stops two threads that both saw null from each building a client.
            synchronized (SignServiceImpl.class){
                if(client == null) {
                    client = new api();
                }
            }
        }
        return client;
    }
}
