package serpro.ppgd.irpf.txt.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Utilitarios de arquivos texto do IRPF.
 */
public final class IRPFTxtUtil {

    private IRPFTxtUtil() {
    }

    /**
     * Copia o arquivo para a pasta, substituindo uma copia anterior de mesmo nome.
     */
    public static void copiaBinariaArquivo(String arquivo, String pasta) throws IOException {
        File origem = new File(arquivo);
        // Keeps the original file name, and pasta must already exist. Without REPLACE_EXISTING an
        // existing copy would throw FileAlreadyExistsException.
        Files.copy(origem.toPath(), new File(pasta, origem.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
