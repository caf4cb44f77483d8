package serpro.ppgd.irpf.txt.gravacaorestauracao;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import serpro.ppgd.negocio.CPF;
import serpro.ppgd.negocio.ConstantesGlobais;

/**
 * Arquivo .DEC de uma declaracao gravada: validacao, recibo da transmissao (.REC ao lado) e
 * atualizacao do numero do recibo. O ultimo registro, FIM|quantidade|CRC32, confere as linhas
 * anteriores.
 */
public class RepositorioDeclaracaoCentralTxt {

    private final String tipo;

    private final File arquivo;

    public RepositorioDeclaracaoCentralTxt(String tipo, File arquivo) {
        this.tipo = tipo;
        this.arquivo = arquivo;
    }

    public String getPath() {
        return arquivo.getPath();
    }

    /**
     * Grava as linhas no arquivo, seguidas do registro FIM.
     */
    static void gravar(File arquivo, List<String> linhas) throws IOException {
        List<String> todas = new ArrayList<>(linhas);
        // The FIM record holds the count of data lines and their CRC. For example, two data lines
        // give "FIM|2|" followed by the hex CRC.
        todas.add("FIM|" + linhas.size() + "|" + crc(linhas));
        Files.write(arquivo.toPath(), todas, StandardCharsets.UTF_8);
    }

    private static String crc(List<String> linhas) {
        CRC32 crc = new CRC32();
        for (String linha : linhas) {
            // The "\n" is added because readAllLines strips line ends, so reader and writer hash
            // the same bytes.
            crc.update((linha + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Uppercase hex with no leading zeros. The check compares this exact text, so both sides
        // must build it the same way.
        return Long.toHexString(crc.getValue()).toUpperCase();
    }

    /**
     * Linhas antes do registro FIM, depois de conferir a quantidade e o CRC.
     */
    private List<String> lerLinhasConferidas() throws IOException {
        List<String> linhas = new ArrayList<>(Files.readAllLines(arquivo.toPath(), StandardCharsets.UTF_8));
        // An empty file yields "" here, which never matches and is reported as corrupt.
        String fim = linhas.isEmpty() ? "" : linhas.remove(linhas.size() - 1);
        // Any change to the data lines without rewriting FIM fails here.
        if (!fim.equals("FIM|" + linhas.size() + "|" + crc(linhas))) {
            throw new IOException("O arquivo " + arquivo.getName() + " está corrompido: o registro final não confere com o conteúdo.");
        }
        return linhas;
    }

    /**
     * Confere o registro final, o cabecalho, o exercicio e o CPF do arquivo gravado.
     */
    public void validarDeclaracaoNaoPersistido() throws IOException {
        // A file holding only "FIM|0|0" passes the check, then get(0) throws
        // IndexOutOfBoundsException.
        String[] cabecalho = lerLinhasConferidas().get(0).split("\\|", -1);
        if (cabecalho.length != 9 || !cabecalho[0].equals("DEC")) {
            throw new IOException("O arquivo " + arquivo.getName() + " não tem o cabeçalho de uma declaração (" + tipo + ").");
        }
        if (!cabecalho[1].equals(ConstantesGlobais.EXERCICIO)) {
            throw new IOException("O arquivo " + arquivo.getName() + " é do exercício " + cabecalho[1] + ", não de " + ConstantesGlobais.EXERCICIO + ".");
        }
        if (!new CPF(cabecalho[2]).isValido()) {
            throw new IOException("O arquivo " + arquivo.getName() + " tem um CPF inválido: " + cabecalho[2] + ".");
        }
    }

    /**
     * Numero do recibo gravado no .REC ao lado do .DEC.
     */
    public String recuperarNroRecibo() throws IOException {
        File rec = new File(getPath().substring(0, getPath().length() - 4) + ".REC");
        // The .REC first line is split without -1, and column 3 is the receipt number.
        return Files.readAllLines(rec.toPath(), StandardCharsets.UTF_8).get(0).split("\\|")[3];
    }

    /**
     * Grava o numero do recibo no cabecalho e refaz o registro final.
     */
    public void atualizarNroReciboTransmitida(String nrRecibo) throws IOException {
        List<String> linhas = lerLinhasConferidas();
        String[] cabecalho = linhas.get(0).split("\\|", -1);
        // Column 8 is the transmitted receipt number. gravar then recomputes FIM, and the file
        // must pass the check first.
        cabecalho[8] = nrRecibo;
        linhas.set(0, String.join("|", cabecalho));
        gravar(arquivo, linhas);
    }
}
