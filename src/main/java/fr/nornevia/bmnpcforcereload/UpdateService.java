package fr.nornevia.bmnpcforcereload;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * Asks Modrinth's version list (updates.url) for the newest version, off the main thread, and
 * answers on the global scheduler. A download saves the primary file into the server's update
 * folder under this plugin's jar name, so the server swaps the jar at its next start.
 */
public final class UpdateService {
    private final BMNpcForceReloadPlugin plugin;
    private final HttpClient http=HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NORMAL).build();
    private Object task;
    public UpdateService(BMNpcForceReloadPlugin plugin){this.plugin=plugin;}
    /**
     * First check 30 s after start, then every updates.interval-hours (default 24, 72000 ticks an hour).
     */
    public void start(){stop();if(!plugin.getConfig().getBoolean("updates.enabled",true))return;long period=Math.max(1L,plugin.getConfig().getLong("updates.interval-hours",24))*72000L;task=plugin.scheduler().repeat(()->check(Bukkit.getConsoleSender(),false),600L,period);}
    public void stop(){plugin.scheduler().cancel(task);task=null;}
    /**
     * The list is newest first, as Modrinth sends it. A relative file url is resolved against the
     * list's address.
     */
    public void check(CommandSender sender,boolean download){URI list=URI.create(plugin.getConfig().getString("updates.url","https://api.modrinth.com/v2/project/bmnpcforcereload/version"));String current=plugin.getDescription().getVersion();CompletableFuture.runAsync(()->{try{HttpResponse<String> r=http.send(request(list),HttpResponse.BodyHandlers.ofString());if(r.statusCode()!=200)throw new IOException("HTTP "+r.statusCode());JsonObject v=JsonParser.parseString(r.body()).getAsJsonArray().get(0).getAsJsonObject();String latest=v.get("version_number").getAsString();if(compare(latest,current)<=0){reply(sender,"update_none",Map.of("current",current));return;}if(!download){reply(sender,"update_available",Map.of("current",current,"latest",latest));return;}JsonObject file=v.getAsJsonArray("files").get(0).getAsJsonObject();for(JsonElement f:v.getAsJsonArray("files"))if(f.getAsJsonObject().get("primary").getAsBoolean())file=f.getAsJsonObject();Path out=Bukkit.getUpdateFolderFile().toPath().resolve(Path.of(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getFileName());Files.createDirectories(out.getParent());HttpResponse<Path> d=http.send(request(list.resolve(file.get("url").getAsString())),HttpResponse.BodyHandlers.ofFile(out));if(d.statusCode()!=200){Files.deleteIfExists(out);throw new IOException("HTTP "+d.statusCode());}reply(sender,"update_downloaded",Map.of("latest",latest,"file",out.toString()));}catch(Exception e){reply(sender,"update_failed",Map.of("message",e.toString()));}});}
    private HttpRequest request(URI uri){return HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(12)).header("User-Agent","ExampleStudio/BMNpcForceReload/"+plugin.getDescription().getVersion()).GET().build();}
    private void reply(CommandSender sender,String key,Map<String,String> vars){plugin.scheduler().global(()->plugin.messages().send(sender,key,vars));}
    /**
     * Compares dotted version numbers part by part after any leading letters: 3.10.0 is newer than 3.9.2.
     */
    static int compare(String a,String b){String[] x=a.replaceFirst("^\\D+","").split("\\D+"),y=b.replaceFirst("^\\D+","").split("\\D+");for(int i=0;i<Math.max(x.length,y.length);i++){int d=Long.compare(i<x.length&&!x[i].isEmpty()?Long.parseLong(x[i]):0,i<y.length&&!y[i].isEmpty()?Long.parseLong(y[i]):0);if(d!=0)return d;}return 0;}
}
