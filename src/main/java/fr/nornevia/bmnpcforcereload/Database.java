/*
 * Persists NPC reload outcomes in a SQLite file, data.db, under the plugin data folder. open()
 * must run first: it creates the per-NPC summary table npc_state and the per-attempt history
 * table. record() then updates both tables in one transaction, while state() and history() read
 * them back. Each method that uses the connection is synchronized on this instance, so calls from
 * different threads never interleave inside a transaction.
 */
package fr.nornevia.bmnpcforcereload;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class Database {
    private final BMNpcForceReloadPlugin plugin;
    private Connection connection;
    public Database(BMNpcForceReloadPlugin plugin){this.plugin=plugin;}
    /**
     * The SQLite driver class is loaded under its relocated package before connecting. Any failure
     * is rethrown as an IllegalStateException, so the caller sees the failure instead of
     * continuing with a null connection.
     */
    public void open(){try{Class.forName("fr.nornevia.bmnpcforcereload.libs.sqlite.JDBC");connection=DriverManager.getConnection("jdbc:sqlite:"+new File(plugin.getDataFolder(),"data.db").getAbsolutePath());try(Statement s=connection.createStatement()){s.executeUpdate("CREATE TABLE IF NOT EXISTS npc_state(npc_id INTEGER PRIMARY KEY,key_name TEXT,model TEXT,last_attempt INTEGER,last_success INTEGER,last_status TEXT,last_error TEXT,total_attempts INTEGER,total_success INTEGER,total_failures INTEGER)");s.executeUpdate("CREATE TABLE IF NOT EXISTS history(id INTEGER PRIMARY KEY AUTOINCREMENT,npc_id INTEGER,time INTEGER,status TEXT,message TEXT,trigger_name TEXT,adapter TEXT)");}}catch(Exception e){throw new IllegalStateException("SQLite: "+e.getMessage(),e);}}
    /**
     * Does nothing before open(). The upsert seeds a new row with attempts 1 and success/failure
     * counts 1/0 or 0/1; on conflict it adds to the stored counts, and last_success moves only on
     * success. Example: a row at 3 attempts, 2 successes and 1 failure, followed by a failure,
     * becomes 4, 2 and 2, with last_success unchanged. The final delete keeps only the newest
     * sqlite.history-limit-per-npc rows by id (default 100). Any error rolls back all three
     * statements and is logged, not thrown.
     */
    public synchronized void record(NpcEntry e,boolean ok,String error,String trigger,String adapter){if(connection==null)return;long now=System.currentTimeMillis();try{connection.setAutoCommit(false);try(PreparedStatement s=connection.prepareStatement("INSERT INTO npc_state VALUES(?,?,?,?,?,?,?,?,?,?) ON CONFLICT(npc_id) DO UPDATE SET key_name=excluded.key_name,model=excluded.model,last_attempt=excluded.last_attempt,last_success=CASE WHEN excluded.last_status='success' THEN excluded.last_attempt ELSE npc_state.last_success END,last_status=excluded.last_status,last_error=excluded.last_error,total_attempts=npc_state.total_attempts+1,total_success=npc_state.total_success+CASE WHEN excluded.last_status='success' THEN 1 ELSE 0 END,total_failures=npc_state.total_failures+CASE WHEN excluded.last_status='success' THEN 0 ELSE 1 END")){s.setInt(1,e.npcId());s.setString(2,e.key());s.setString(3,e.model());s.setLong(4,now);s.setLong(5,ok?now:0);s.setString(6,ok?"success":"failed");s.setString(7,error);s.setLong(8,1);s.setLong(9,ok?1:0);s.setLong(10,ok?0:1);s.executeUpdate();}try(PreparedStatement s=connection.prepareStatement("INSERT INTO history(npc_id,time,status,message,trigger_name,adapter) VALUES(?,?,?,?,?,?)")){s.setInt(1,e.npcId());s.setLong(2,now);s.setString(3,ok?"success":"failed");s.setString(4,error);s.setString(5,trigger);s.setString(6,adapter);s.executeUpdate();}int limit=plugin.getConfig().getInt("sqlite.history-limit-per-npc",100);try(PreparedStatement s=connection.prepareStatement("DELETE FROM history WHERE npc_id=? AND id NOT IN (SELECT id FROM history WHERE npc_id=? ORDER BY id DESC LIMIT ?)")){s.setInt(1,e.npcId());s.setInt(2,e.npcId());s.setInt(3,limit);s.executeUpdate();}connection.commit();connection.setAutoCommit(true);}catch(Exception ex){try{connection.rollback();connection.setAutoCommit(true);}catch(Exception ignored){}plugin.getLogger().warning("SQLite record: "+ex.getMessage());}}
    /**
     * Returns null both when the NPC has no row and on any error, including a connection that was
     * never opened.
     */
    public synchronized State state(int id){try(PreparedStatement s=connection.prepareStatement("SELECT * FROM npc_state WHERE npc_id=?")){s.setInt(1,id);try(ResultSet r=s.executeQuery()){if(r.next())return new State(id,r.getString("last_status"),r.getString("last_error"),r.getLong("last_success"),r.getLong("total_success"),r.getLong("total_failures"));}}catch(Exception ignored){}return null;}
    /**
     * Rows come newest first by id. An error yields an empty or partial list rather than an
     * exception.
     */
    public synchronized List<History> history(int id,int limit){List<History> out=new ArrayList<>();try(PreparedStatement s=connection.prepareStatement("SELECT * FROM history WHERE npc_id=? ORDER BY id DESC LIMIT ?")){s.setInt(1,id);s.setInt(2,limit);try(ResultSet r=s.executeQuery()){while(r.next())out.add(new History(r.getLong("time"),r.getString("status"),r.getString("message")));}}catch(Exception ignored){}return out;}
    public void close(){try{if(connection!=null)connection.close();}catch(Exception ignored){}}
    /**
     * lastSuccess is 0 when no success was ever recorded for the NPC.
     */
    public record State(int id,String status,String error,long lastSuccess,long successes,long failures){}
    public record History(long time,String status,String message){}
}
