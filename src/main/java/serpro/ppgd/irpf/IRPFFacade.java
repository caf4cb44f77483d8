/*
 * Stores each declaration as a pretty-printed UTF-8 JSON file in the data folder, named from the
 * unformatted CPF and receipt number, and keeps loaded objects in an in-memory map under the same
 * "<cpf>-<recibo>" key. Reads go through recuperarDeclaracaoIRPF, which fills the map on first
 * access. salvarDeclaracao writes the file and then replaces the map entry, and excluirDeclaracao
 * drops both. Listing scans the folder's .json names and splits them into CPF and receipt, using
 * the receipt "0000000000" to separate declarations being filled in from transmitted ones. Alfa,
 * CPF and Valor fields are written as plain JSON strings through one shared adapter factory.
 */
package serpro.ppgd.irpf;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import serpro.ppgd.negocio.Alfa;
import serpro.ppgd.negocio.CPF;
import serpro.ppgd.negocio.Valor;
import serpro.ppgd.negocio.util.UtilitariosArquivo;

/**
 * Fachada das declaracoes do IRPF. Cada declaracao e um arquivo JSON <cpf>-<recibo>.json na pasta
 * de dados; "0000000000" como recibo indica a declaracao ainda nao transmitida.
 */
public class IRPFFacade {

    private static final IRPFFacade INSTANCIA = new IRPFFacade();

    /**
     * Valor is written with its formatted text, while Alfa and CPF use their unformatted text. On
     * reading, the stored string goes back to setConteudo in all three cases, so a Valor round
     * trip relies on setConteudo accepting the formatted form.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting()
            .registerTypeAdapter(Alfa.class, texto(Alfa::new, Alfa::naoFormatado, Alfa::setConteudo))
            .registerTypeAdapter(CPF.class, texto(CPF::new, CPF::naoFormatado, CPF::setConteudo))
            .registerTypeAdapter(Valor.class, texto(Valor::new, Valor::formatado, Valor::setConteudo))
            .create();

    /**
     * Entries are dropped only by excluirDeclaracao or limpaCacheDeclaracoes, so a file changed on
     * disk by other means is not reread while its entry exists.
     */
    private final Map<String, DeclaracaoIRPF> cache = new HashMap<>();

    private IdentificadorDeclaracao idDeclaracaoAberto;

    private DeclaracaoIRPF declaracaoEmGravacao;

    private IRPFFacade() {
    }

    public static IRPFFacade getInstancia() {
        return INSTANCIA;
    }

    /**
     * Valor, Alfa e CPF sao gravados como texto simples.
     */
    private static <T> TypeAdapter<T> texto(Supplier<T> criar, Function<T, String> escrever, BiConsumer<T, String> ler) {
        // nullSafe turns a JSON null into a null field and a null field into a JSON null, so the
        // lambdas below never receive null.
        return new TypeAdapter<T>() {

            @Override
            public void write(JsonWriter out, T valor) throws IOException {
                out.value(escrever.apply(valor));
            }

            @Override
            public T read(JsonReader in) throws IOException {
                T valor = criar.get();
                ler.accept(valor, in.nextString());
                return valor;
            }
        }.nullSafe();
    }

    private static File getArquivo(String cpf, String recibo) {
        return new File(UtilitariosArquivo.getPathDados(), cpf + "-" + recibo + ".json");
    }

    /**
     * Declaracao do CPF com o recibo informado, lida do cache ou do arquivo; null se nao existe.
     */
    public DeclaracaoIRPF recuperarDeclaracaoIRPF(String cpf, String recibo) {
        // computeIfAbsent records nothing when ler returns null or throws, so a missing file is
        // looked up on disk again on the next call.
        return cache.computeIfAbsent(cpf + "-" + recibo, chave -> ler(getArquivo(cpf, recibo)));
    }

    private static DeclaracaoIRPF ler(File arquivo) {
        // Anything that is not a regular file, including a folder with that name, counts as no
        // declaration.
        if (!arquivo.isFile()) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(arquivo.toPath(), StandardCharsets.UTF_8)) {
            // Gson builds the object through the no-argument constructor, so fields absent from
            // the JSON keep their initial values.
            return GSON.fromJson(reader, DeclaracaoIRPF.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Grava a declaracao sob o CPF e o recibo transmitido do seu identificador.
     */
    public void salvarDeclaracao(DeclaracaoIRPF dec) {
        IdentificadorDeclaracao id = dec.getIdentificadorDeclaracao();
        String cpf = id.getCpf().naoFormatado();
        String recibo = id.getNumReciboTransmitido().naoFormatado();
        // The name comes from the identifier's current CPF and receipt. After either changes,
        // saving writes a new file and leaves the old file and its map entry in place; an existing
        // file with the same name is overwritten.
        try (Writer writer = Files.newBufferedWriter(getArquivo(cpf, recibo).toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(dec, writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The map is updated only after the write succeeds; if the write fails, the exception
        // leaves the previous entry untouched.
        cache.put(cpf + "-" + recibo, dec);
    }

    /**
     * Cria e grava uma declaracao vazia para o identificador.
     */
    public static DeclaracaoIRPF criarDeclaracao(IdentificadorDeclaracao id) {
        DeclaracaoIRPF dec = new DeclaracaoIRPF(id);
        // Going through the singleton puts the new object in the shared map as well as on disk.
        INSTANCIA.salvarDeclaracao(dec);
        return dec;
    }

    public static boolean existeDeclaracao(String cpf, String recibo) {
        // Checks only the disk, not the map.
        return getArquivo(cpf, recibo).isFile();
    }

    public IdentificadorDeclaracao recuperarIdDeclaracao(String cpf, String recibo) {
        DeclaracaoIRPF dec = recuperarDeclaracaoIRPF(cpf, recibo);
        return dec == null ? null : dec.getIdentificadorDeclaracao();
    }

    public void excluirDeclaracao(IdentificadorDeclaracao id) {
        String cpf = id.getCpf().naoFormatado();
        String recibo = id.getNumReciboTransmitido().naoFormatado();
        getArquivo(cpf, recibo).delete();
        // Once the entry is removed, the next lookup for this key goes back to disk.
        cache.remove(cpf + "-" + recibo);
    }

    public static void limpaCacheDeclaracoes() {
        INSTANCIA.cache.clear();
    }

    public static ColecaoIdDeclaracao getListaIdDeclaracoesTransmitidas() {
        return listarIds(true);
    }

    public static ColecaoIdDeclaracao getListaIdDeclaracoesEmPreenchimento() {
        return listarIds(false);
    }

    private static ColecaoIdDeclaracao listarIds(boolean transmitidas) {
        ColecaoIdDeclaracao colecao = new ColecaoIdDeclaracao();
        // listFiles returns null when the folder is missing or unreadable, which yields an empty
        // collection.
        File[] arquivos = new File(UtilitariosArquivo.getPathDados()).listFiles((pasta, nome) -> nome.endsWith(".json"));
        if (arquivos != null) {
            // Sorting File objects orders them by path text, so the list comes out ordered by CPF
            // and then by receipt.
            Arrays.sort(arquivos);
            for (File arquivo : arquivos) {
                // For example, "<cpf>-0000000000.json" becomes the CPF and "0000000000". A name
                // with an extra hyphen splits into more than two parts and is skipped below.
                String[] partes = arquivo.getName().replace(".json", "").split("-");
                // A file is kept when "not yet transmitted" differs from the flag. With
                // transmitidas true only receipts other than "0000000000" pass; with false only
                // that receipt passes.
                if (partes.length == 2 && partes[1].equals("0000000000") != transmitidas) {
                    // Loads and caches the whole declaration just to take its identifier; if the
                    // file vanished meanwhile, null is added.
                    colecao.itens().add(INSTANCIA.recuperarIdDeclaracao(partes[0], partes[1]));
                }
            }
        }
        return colecao;
    }

    /**
     * Identificador da declaracao aberta na janela principal.
     */
    public IdentificadorDeclaracao getIdDeclaracaoAberto() {
        return idDeclaracaoAberto;
    }

    public void setIdDeclaracaoAberto(IdentificadorDeclaracao idDeclaracaoAberto) {
        this.idDeclaracaoAberto = idDeclaracaoAberto;
    }

    public void setDeclaracaoEmGravacao(DeclaracaoIRPF dec) {
        this.declaracaoEmGravacao = dec;
    }
}
