/*
 * Checks that running token configuration twice leaves one config file for the driver found. It
 * runs only on Linux; elsewhere Assume skips it.
 */
package serpro.ppgd.irpf.util.certificadodigital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;

import serpro.ppgd.negocio.util.FabricaUtilitarios;

public class TokenUtilTest {

    @Test
    public void configuraCadaDriverEncontradoUmaVez() throws Exception {
        Assume.assumeTrue(FabricaUtilitarios.isLinux());
        // Only an empty file is created at this path. The test expects TokenUtil to pick up that
        // path.
        File driver = new File("/tmp/ppgd-token-teste/libtoken-teste.so");
        driver.getParentFile().mkdirs();
        driver.createNewFile();
        String home = System.getProperty("user.home");
        File novoHome = Files.createTempDirectory("home").toFile();
        // user.home is swapped for a new folder and restored in finally, so both runs write under
        // novoHome.
        System.setProperty("user.home", novoHome.getPath());
        try {
            new TokenUtil().configurarTokens();
            new TokenUtil().configurarTokens();
        } finally {
            System.setProperty("user.home", home);
        }

        // Exactly one token_config_<digits>.cfg must exist after the two runs, and it must name
        // the created file's path as its library.
        File[] configs = new File(novoHome, ".receitanet").listFiles((d, nome) -> nome.matches("token_config_\\d+\\.cfg"));
        assertEquals(1, configs.length);
        assertTrue(new String(Files.readAllBytes(configs[0].toPath()), StandardCharsets.UTF_8).contains("library=" + driver.getPath()));
    }
}
