/*
 * Stand-in for the content provider's sync server, which can't be had here: a small working
 * replacement written from SQLiteDB's calls, not the provider's code. It serves the SQLite
 * databases (<catCode>.db) of one folder to one customer key, on 127.0.0.1:
 *   /syncdb/profile?key=K&type=nall           OK, a header line, then dbname|type|id|nameKey|version|size
 *                                             per database: file name, "db", catCode, catCode, the
 *                                             database's user_version, its size in bytes
 *   /syncdb/profile?key=K&type=db&id=I&ver=V  the bytes of I.db while its version is V
 * Any other key gets "ERROR unknown key".
 * Start: java stubs/syncserver/SyncServer.java PORT FOLDER KEY
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SyncServer {

    private final HttpServer server;
    private final File folder;
    private final String key;

    public SyncServer( int port, File folder, String key ) throws IOException {
        this.folder = folder;
        this.key = key;
        server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
        server.createContext( "/syncdb/profile", this::answer );
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop( 0 );
    }

    public static void main( String[] args ) throws IOException {
        new SyncServer( Integer.parseInt( args[0] ), new File( args[1] ), args[2] );
        System.out.println( "sync server on 127.0.0.1:" + args[0] + ", serving " + args[1] );
    }

    private void answer( HttpExchange exchange ) throws IOException {
        Map<String, String> query = new HashMap<>();
        for ( String pair : String.valueOf( exchange.getRequestURI().getRawQuery() ).split( "&" ) ) {
            String[] kv = pair.split( "=", 2 );
            query.put( kv[0], kv.length > 1 ? URLDecoder.decode( kv[1], StandardCharsets.UTF_8 ) : "" );
        }
        int code = 200;
        byte[] body;
        File db = new File( folder, query.get( "id" ) + "." + query.get( "type" ) );
        if ( !key.equals( query.get( "key" ) ) ) {
            body = "ERROR unknown key\n".getBytes( StandardCharsets.UTF_8 );
        } else if ( "nall".equals( query.get( "type" ) ) ) {
            StringBuilder list = new StringBuilder( "OK\ndbname|type|id|nameKey|version|size\n" );
            File[] dbs = folder.listFiles( ( dir, name ) -> name.endsWith( ".db" ) );
            Arrays.sort( dbs );
            for ( File f : dbs ) {
                String catCode = f.getName().substring( 0, f.getName().length() - 3 );
                list.append( String.join( "|", f.getName(), "db", catCode, catCode, version( f ), "" + f.length() ) ).append( '\n' );
            }
            body = list.toString().getBytes( StandardCharsets.UTF_8 );
        } else if ( db.isFile() && version( db ).equals( query.get( "ver" ) ) ) {
            body = Files.readAllBytes( db.toPath() );
        } else {
            code = 404;
            body = "ERROR no such database\n".getBytes( StandardCharsets.UTF_8 );
        }
        exchange.sendResponseHeaders( code, body.length );
        try ( OutputStream out = exchange.getResponseBody() ) {
            out.write( body );
        }
    }

    /** the user_version of a SQLite database: 4 bytes, big-endian, at offset 60 of its header */
    private static String version( File db ) throws IOException {
        try ( DataInputStream in = new DataInputStream( new FileInputStream( db ) ) ) {
            in.skipNBytes( 60 );
            return "" + in.readInt();
        }
    }
}
