/*
 * Registers token drivers in configurarTokens: it reads an OS-specific JSON list of name/library
 * pairs from the classpath and then scans the user's .receitanet directory for .cfg files to learn
 * which library paths are already configured. It then writes a new .cfg file for each listed
 * library that exists on disk and is not yet configured. TokenDriverConfig is the Gson target for
 * each JSON entry. I/O errors are logged and the run carries on.
 */
package serpro.ppgd.irpf.util.certificadodigital;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

import serpro.ppgd.negocio.util.FabricaUtilitarios;
import serpro.ppgd.negocio.util.LogPPGD;
import serpro.ppgd.negocio.util.UtilitariosArquivo;

public class TokenUtil {

    public static void main(String[] args) {
    }
    
	/**
	 * Together these constants give file paths of the form
	 * <user.home>/.receitanet/token_config_<n>.cfg, whose name= and library= keys are read back on
	 * later runs.
	 */
	protected final String CONFIG_FILES_DIRECTORY_PATH = System.getProperty("user.home");
	protected final String CONFIG_FILES_DIRECTORY_NAME = ".receitanet";
   protected final String PROPERTIE_NAME_LIBRARY = "library";
   protected final String PROPERTIE_NAME_NAME = "name";
	protected final String CONFIG_FILE_EXT = ".cfg";
	protected final String CONFIG_FILE_PREFIX = "token_config_";
	protected final String CONFIG_FILE_DESC = "#Gerado automaticamente pelo PGD IRPF\n";
	
	public void configurarTokens() {
	    
	    Gson g = new Gson();
	    
	    // The anonymous TypeToken subclass keeps the generic type, so Gson builds an ArrayList of
	    // TokenDriverConfig rather than untyped maps.
	    Type type = new TypeToken<ArrayList<TokenDriverConfig>>(){}.getType();
	    List<TokenDriverConfig> configs = null;
	    
	    String configsFileName = null;
	    
	    UtilitariosArquivo.getPathLib();
	    
	    if(FabricaUtilitarios.isWindows()) {
	        configsFileName = "tokens-windows.config";
	    }else if(FabricaUtilitarios.isMac()) {
	        configsFileName = "tokens-mac.config";
	    }else if(FabricaUtilitarios.isLinux()) {
	        configsFileName = "tokens-linux.config";
	    }
	    
	    InputStream configsFileIS = getClass().getClassLoader().getResourceAsStream(configsFileName);
	    
	    // When the resource is absent, configs stays null and no file is written, though the
	    // directory scan below still runs.
	    if(configsFileIS != null) {
	        try(Reader reader = new InputStreamReader(configsFileIS)){
	            System.out.println("Lendo arquivo de configuracao de tokens: "+configsFileName);
	            configs = g.fromJson(reader, type);
	        } catch (IOException e) {
               LogPPGD.erro(e.getMessage());
           }
	    }
	    
	    File tokensConfigFilesDirectory = new File(CONFIG_FILES_DIRECTORY_PATH, CONFIG_FILES_DIRECTORY_NAME);
	    
	    // listFiles returns null when the directory does not exist or cannot be read, which is why
	    // the loop below is guarded.
	    File[] preConfigFiles = tokensConfigFilesDirectory.listFiles(new FileFilter() {
           @Override
           public boolean accept(File pathname) {
               if(pathname.isFile() && pathname.getName().endsWith(CONFIG_FILE_EXT)) {
                   return true;
               }
               return false;
           }
       });
	    
	    // drivers que ja possuem arquivo de configuracao
	    ArrayList<File> preConfigDrivers = new ArrayList<File>();
	    
	    if(preConfigFiles != null) {
            for(File preConfigFile : preConfigFiles) {
                Properties propriedades = new Properties();
                try (FileInputStream preConfigIS = new FileInputStream(preConfigFile)) {
                    propriedades.load(preConfigIS);
                    // Only the library key counts for the duplicate check. Files without it, or
                    // with an empty value, are ignored, and an unreadable file is logged and
                    // skipped.
                    String preConfigDriver = propriedades.getProperty(PROPERTIE_NAME_LIBRARY);
                    if(preConfigDriver != null && !preConfigDriver.isEmpty()) {
                        preConfigDrivers.add(new File(preConfigDriver));
                    }
                } catch (IOException e) {
                    LogPPGD.erro(e.getMessage());
                }
            }
	    }
	    
	    if(configs!=null) {
	        // The current time in milliseconds becomes the file-name suffix and is raised by one
	        // for each new file, so a run that finds two drivers at time 1000 writes
	        // token_config_1000.cfg and then token_config_1001.cfg.
	        long time = (new Date()).getTime();
	        for(TokenDriverConfig config:configs) {
	            File driveFile = new File(config.getLibrary());
	            // File.equals compares path names, not resolved files, so the same library written
	            // with a different path string is not taken as already configured.
	            if(driveFile.isFile() && !preConfigDrivers.contains(driveFile)) {
	                System.out.println("Driver localizado: "+driveFile.getAbsolutePath());
	                File arqConfig = new File(tokensConfigFilesDirectory,CONFIG_FILE_PREFIX+time+CONFIG_FILE_EXT);
	                // The key names written here match the ones read back into preConfigDrivers,
	                // so a later run skips this driver.
	                String strConfig = CONFIG_FILE_DESC+"\n\n"+PROPERTIE_NAME_NAME+"="+config.getName()+"\n"+PROPERTIE_NAME_LIBRARY+"="+config.getLibrary();
	                System.out.println("Criando arquivo de configuracao: "+arqConfig.getAbsolutePath());
	                try {
	                    // With no charset given, the text is written in the platform's default
	                    // encoding.
	                    FileUtils.writeStringToFile(arqConfig, strConfig);
	                } catch (IOException e) {
	                   LogPPGD.erro(e.getMessage());
	                }
	                // The counter advances even when the write failed, so the next file still gets
	                // a distinct name.
	                time++;
	            }
	        }
	    }
	}
	
	/**
	 * Gson fills name and library from the matching JSON keys of each entry in the resource file.
	 */
	public class TokenDriverConfig {
	    
	    private String name;
	    private String library;
	    
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public String getLibrary() {
            return library;
        }
        public void setLibrary(String library) {
            this.library = library;
        }
	}
}
