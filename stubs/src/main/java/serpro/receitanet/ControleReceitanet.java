// Stand-in for the transmitter (a separate installed program that sends the .DEC to the tax
// office): it receives locally, numbers the receipts and writes the .REC beside the .DEC.
package serpro.receitanet;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

/**
 * Recebe as declaracoes e guarda o que recebeu em <user.home>/.receitanet/recebidas.properties.
 * Recusa uma original quando ja recebeu uma original do mesmo CPF e exercicio.
 */
public class ControleReceitanet implements Receitanet {

    private final File recebidas = new File(new File(System.getProperty("user.home"), ".receitanet"), "recebidas.properties");

    @Override
    public synchronized int enviarDeclaracao(Component pai, File dec, boolean comCertificado, StringBuffer msg) {
        try {
            String[] cabecalho = Files.readAllLines(dec.toPath(), StandardCharsets.UTF_8).get(0).split("\\|", -1);
            if (cabecalho.length < 9 || !cabecalho[0].equals("DEC")) {
                msg.append("O arquivo ").append(dec.getName()).append(" não é uma declaração.");
                return 1;
            }
            String cpf = cabecalho[2];
            String exercicio = cabecalho[1];
            boolean original = cabecalho[6].equals("O");
            Properties props = ler();
            String chaveOriginal = cpf + "-" + exercicio + "-original";
            if (original && props.containsKey(chaveOriginal)) {
                msg.append("Já existe uma declaração original do exercício ").append(exercicio).append(" para o CPF ").append(cpf)
                        .append(", recibo ").append(props.getProperty(chaveOriginal)).append(". Para alterá-la, entregue uma declaração retificadora.");
                return 1;
            }
            String recibo = String.format("%010d", Long.parseLong(props.getProperty("ultimoRecibo", "0")) + 1);
            props.setProperty("ultimoRecibo", recibo);
            if (original) {
                props.setProperty(chaveOriginal, recibo);
            }
            String data = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
            File rec = new File(dec.getPath().substring(0, dec.getPath().length() - 4) + ".REC");
            Files.write(rec.toPath(), Collections.singletonList(String.join("|", "REC", cpf, exercicio, recibo, data)), StandardCharsets.UTF_8);
            gravar(props);
            msg.append("A declaração do CPF ").append(cpf).append(", exercício ").append(exercicio).append(", foi recebida em ").append(data)
                    .append(".\nNúmero do recibo: ").append(recibo).append(".");
            return 0;
        } catch (IOException | RuntimeException e) {
            msg.append("Não foi possível transmitir a declaração: ").append(e.getMessage());
            return 1;
        }
    }

    private Properties ler() throws IOException {
        Properties props = new Properties();
        if (recebidas.isFile()) {
            try (InputStream is = new FileInputStream(recebidas)) {
                props.load(is);
            }
        }
        return props;
    }

    private void gravar(Properties props) throws IOException {
        recebidas.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(recebidas)) {
            props.store(os, "Declaracoes recebidas");
        }
    }
}
