// Stand-in for the tax office's REST back end ("barramento"), which cannot be had: a small
// com.sun.net.httpserver program that answers every call of BarramentoIRPFService from a local
// data folder. Start: java barramento.ServidorBarramento <porta> <pastaDados>.
package barramento;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static serpro.ppgd.irpf.nuvem.BarramentoIRPFService.RETORNO_CPF_NAO_EXISTE;
import static serpro.ppgd.irpf.nuvem.BarramentoIRPFService.RETORNO_ERRO;
import static serpro.ppgd.irpf.nuvem.BarramentoIRPFService.RETORNO_OK;

import serpro.ppgd.irpf.nuvem.BarramentoIRPFUtil;
import serpro.ppgd.irpf.nuvem.RetornoBarramento;
import serpro.ppgd.irpf.nuvem.RetornoDarf;

/**
 * Servidor REST local com os servicos do barramento sob /barramentoirpfpgd/rest. Toda resposta
 * e o JSON de RetornoBarramento: codigo "00" no sucesso, outro codigo e a mensagem no erro.
 */
public class ServidorBarramento {

    public static final String BASE = "/barramentoirpfpgd/rest";

    private static final String CALLBACK_LOGIN = "http://localhost:9991/irpf/login";

    /** Campos exigidos por cada DARF. */
    private static final Map<String, List<String>> CAMPOS_DARF = Map.of(
            "quota", List.of("nomeContribuinte", "observacoes", "descricaoPrincipal", "descricoesAdicionais", "principal", "quota", "periodoApuracao", "dataFinalEntrega", "dataVencimento"),
            "eca", List.of("nomeContribuinte", "observacoes", "descricaoPrincipal", "descricoesAdicionais", "principal", "periodoApuracao", "dataLimitePagamento", "dataVencimento", "Referencia"),
            "maed", List.of("nomeContribuinte", "observacoes", "descricaoPrincipal", "descricoesAdicionais", "principal", "periodoApuracao", "dataVencimento"));

    private static ServidorBarramento servidor;

    private final HttpServer http;

    private final File pastaDados;

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /** Codigo de autorizacao do login: state, cpf e nome. */
    private final Map<String, String[]> codigosLogin = new ConcurrentHashMap<>();

    /** Token do captcha: digitos. */
    private final Map<String, String> captchas = new ConcurrentHashMap<>();

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private ServidorBarramento(int porta, File pastaDados) throws IOException {
        this.pastaDados = pastaDados;
        http = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
        http.createContext(BASE, this::atender);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static void main(String[] args) throws IOException {
        iniciar(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Barramento em http://localhost:" + args[0] + BASE + ", dados em " + new File(args[1]).getAbsolutePath());
    }

    public static synchronized void iniciar(int porta, File pastaDados) throws IOException {
        parar();
        servidor = new ServidorBarramento(porta, pastaDados);
    }

    public static synchronized void parar() {
        if (servidor != null) {
            servidor.http.stop(0);
            servidor = null;
        }
    }

    /**
     * Erro devolvido ao cliente com o seu codigo.
     */
    private static class Recusa extends Exception {

        private static final long serialVersionUID = 1L;

        private final String codigo;

        Recusa(String codigo, String mensagem) {
            super(mensagem);
            this.codigo = codigo;
        }
    }

    private void atender(HttpExchange ex) throws IOException {
        try {
            String[] p = ex.getRequestURI().getPath().substring(BASE.length()).split("/");
            String rota = ex.getRequestMethod() + " " + (p.length > 1 ? p[1] : "") + (p.length > 2 ? "/" + p[2] : "");
            Map<String, String> query = parametros(ex.getRequestURI().getRawQuery());
            switch (rota) {
                case "GET login/redirect":
                    login(ex, query);
                    return;
                case "GET login/finished":
                    html(ex, "<h1>" + ("0".equals(query.get("codigoRetorno")) ? "Acesso autorizado" : "Acesso não autorizado") + "</h1><p>"
                            + URLDecoder.decode(String.valueOf(query.get("mensagemRetorno")), StandardCharsets.ISO_8859_1) + "</p>");
                    return;
                case "POST login/token":
                    Map<String, String> corpo = corpoAssinado(ex);
                    String[] login = codigosLogin.remove(String.valueOf(corpo.get("code")));
                    if (login == null || !login[0].equals(corpo.get("state"))) {
                        throw new Recusa(RETORNO_ERRO, "Código de autorização inválido.");
                    }
                    sucesso(ex, emitirToken(login[1], login[2]));
                    return;
                case "GET autenticacao/token":
                    sucesso(ex, emitirToken(null, null));
                    return;
                case "GET captcha":
                    captcha(ex);
                    return;
                case "GET captcha/som":
                    String digitos = captchas.get(p[3]);
                    if (digitos == null) {
                        throw new Recusa(RETORNO_ERRO, "Captcha inexistente.");
                    }
                    responder(ex, "audio/wav", DocumentosBarramento.somCaptcha(digitos));
                    return;
                case "POST salvar/declaracao":
                    Files.createDirectories(new File(pastaDados, "declaracoes").toPath());
                    Files.write(new File(pastaDados, "declaracoes/" + p[3] + "-" + p[4] + ".txt").toPath(), corpoAssinado(ex).get("dec").getBytes(StandardCharsets.UTF_8));
                    sucesso(ex, null);
                    return;
                case "GET recuperar/declaracao":
                    sucesso(ex, lerDados("declaracoes/" + p[3] + "-" + p[4] + ".txt"));
                    return;
                case "GET importar/carneleao":
                    autorizar(ex);
                    sucesso(ex, lerDados("carneleao/" + p[3] + "-" + p[4] + ".json"));
                    return;
                case "POST importar/carneleao":
                    conferirAcesso(p[3], corpoAssinado(ex));
                    sucesso(ex, lerDados("carneleao/" + p[3] + "-" + p[4] + ".json"));
                    return;
                case "GET importar/prepreenchida":
                    autorizar(ex);
                    sucesso(ex, lerDados("prepreenchida/" + p[3] + "-" + p[4] + ".json"));
                    return;
                case "POST darf/quota":
                case "POST darf/eca":
                case "POST darf/idoso":
                case "POST darf/maed":
                case "POST darf/maedEspolio":
                    darf(ex, p[2], p[3]);
                    return;
                case "POST darfAuxilioEmergencial":
                    multaJurosAuxilio(ex);
                    return;
                case "GET avaliacao/usuarioAutenticado":
                    autorizar(ex);
                    // fall through
                case "GET avaliacao/usuarioAnonimo":
                    sucesso(ex, "http://" + ex.getRequestHeaders().getFirst("Host") + BASE + "/avaliacao/pagina?protocolo=" + query.get("protocolo"));
                    return;
                case "GET avaliacao/pagina":
                    html(ex, query.containsKey("nota") ? "<p>Obrigado pela avaliação " + query.get("nota") + " do protocolo " + query.get("protocolo") + ".</p>"
                            : "<h1>Avaliação do protocolo " + query.get("protocolo") + "</h1><form><input type='hidden' name='protocolo' value='" + query.get("protocolo")
                                    + "'>Nota (1 a 5): <input name='nota' type='number' min='1' max='5'> <button>Enviar</button></form>");
                    return;
                default:
                    throw new Recusa(RETORNO_ERRO, "Serviço inexistente: " + rota);
            }
        } catch (Recusa e) {
            erro(ex, e.codigo, e.getMessage());
        } catch (Exception e) {
            erro(ex, RETORNO_ERRO, "Erro no servidor: " + e);
        }
    }

    /**
     * Sem cpf, mostra o formulario de acesso; com ele, emite um codigo e volta ao programa.
     */
    private void login(HttpExchange ex, Map<String, String> query) throws IOException {
        String state = query.get("state");
        if (query.get("cpf") == null) {
            html(ex, "<h1>Acesso</h1><form action='redirect'><input type='hidden' name='exercicio' value='" + query.get("exercicio")
                    + "'><input type='hidden' name='state' value='" + state + "'>CPF: <input name='cpf'> Nome: <input name='nome'> <button>Entrar</button></form>");
            return;
        }
        String codigo = UUID.randomUUID().toString();
        codigosLogin.put(codigo, new String[]{state, URLDecoder.decode(query.get("cpf"), StandardCharsets.UTF_8),
            URLDecoder.decode(String.valueOf(query.get("nome")), StandardCharsets.UTF_8)});
        ex.getResponseHeaders().add("Location", CALLBACK_LOGIN + "?code=" + codigo + "&state=" + state);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    /**
     * Token aleatorio; com cpf, no formato cabecalho.dados.assinatura, com os dados {cpf, nome}.
     */
    private String emitirToken(String cpf, String nome) {
        String token = UUID.randomUUID().toString();
        if (cpf != null) {
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            Map<String, String> dados = new LinkedHashMap<>();
            dados.put("cpf", cpf);
            dados.put("nome", nome);
            String corpo = b64.encodeToString("{\"alg\":\"HS1\"}".getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(gson.toJson(dados).getBytes(StandardCharsets.UTF_8));
            token = corpo + "." + BarramentoIRPFUtil.generateHash(corpo);
        }
        tokens.add(token);
        return token;
    }

    private void autorizar(HttpExchange ex) throws Recusa {
        if (!tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")))) {
            throw new Recusa(RETORNO_ERRO, "Acesso não autorizado: faça o login.");
        }
    }

    private void captcha(HttpExchange ex) throws Exception {
        Map<String, String> cabecalhos = new LinkedHashMap<>();
        cabecalhos.put("versao_pgd", ex.getRequestHeaders().getFirst("versao_pgd"));
        cabecalhos.put("exercicio", ex.getRequestHeaders().getFirst("exercicio"));
        conferirHash(ex, cabecalhos);
        String digitos = String.format("%06d", new SecureRandom().nextInt(1000000));
        String token = UUID.randomUUID().toString();
        captchas.put(token, digitos);
        sucesso(ex, token + "@" + Base64.getEncoder().encodeToString(DocumentosBarramento.imagemCaptcha(digitos)));
    }

    private void conferirAcesso(String cpf, Map<String, String> corpo) throws Exception {
        Properties acessos = new Properties();
        File arquivo = new File(pastaDados, "acessos.properties");
        if (arquivo.isFile()) {
            try (Reader r = Files.newBufferedReader(arquivo.toPath(), StandardCharsets.UTF_8)) {
                acessos.load(r);
            }
        }
        if (!(corpo.get("codigo") + ";" + corpo.get("senha")).equals(acessos.getProperty(cpf))) {
            throw new Recusa(RETORNO_ERRO, "Código de acesso ou senha inválidos.");
        }
    }

    private void darf(HttpExchange ex, String tipo, String cpf) throws Exception {
        Map<String, String> corpo = corpoAssinado(ex);
        List<String> campos = CAMPOS_DARF.get(tipo.replace("idoso", "eca").replace("maedEspolio", "maed"));
        for (String campo : campos) {
            if (!corpo.containsKey(campo)) {
                throw new Recusa(RETORNO_ERRO, "Campo obrigatório não informado: " + campo + ".");
            }
        }
        Map<String, String> linhas = new LinkedHashMap<>();
        linhas.put("CPF", cpf);
        for (Map.Entry<String, String> campo : corpo.entrySet()) {
            linhas.put(campo.getKey(), URLDecoder.decode(campo.getValue(), StandardCharsets.ISO_8859_1));
        }
        sucesso(ex, Base64.getEncoder().encodeToString(DocumentosBarramento.pdfDarf("DARF - " + tipo, linhas)));
    }

    /**
     * Multa de 0,33% ao dia depois de 30/04 do exercicio, ate 20%, e juros de 1% ao mes.
     */
    private void multaJurosAuxilio(HttpExchange ex) throws Exception {
        Map<String, String> corpo = corpoAssinado(ex);
        BigDecimal principal = new BigDecimal(corpo.get("valorPrincipal"));
        LocalDate vencimento = LocalDate.of(Integer.parseInt(corpo.get("exercicio")), 4, 30);
        long dias = Math.max(0, ChronoUnit.DAYS.between(vencimento, LocalDate.now()));
        long meses = Math.max(0, ChronoUnit.MONTHS.between(vencimento, LocalDate.now()));
        BigDecimal taxaMulta = new BigDecimal("0.0033").multiply(BigDecimal.valueOf(dias)).min(new BigDecimal("0.20"));
        BigDecimal multa = principal.multiply(taxaMulta).setScale(2, RoundingMode.HALF_UP);
        BigDecimal juros = principal.multiply(BigDecimal.valueOf(meses)).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        RetornoDarf retorno = new RetornoDarf();
        retorno.setCodigoRetorno(RETORNO_OK);
        retorno.setValorMulta(multa.toPlainString());
        retorno.setValorJuros(juros.toPlainString());
        retorno.setValorTotal(principal.add(multa).add(juros).setScale(2).toPlainString());
        json(ex, retorno);
    }

    private String lerDados(String caminho) throws Exception {
        File arquivo = new File(pastaDados, caminho);
        if (!arquivo.isFile()) {
            throw new Recusa(RETORNO_CPF_NAO_EXISTE, "Não há dados para este CPF.");
        }
        return new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Parametros do corpo, com os valores como recebidos, depois de conferir o hash.
     */
    private Map<String, String> corpoAssinado(HttpExchange ex) throws Exception {
        Map<String, String> corpo = parametros(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
        conferirHash(ex, corpo);
        return corpo;
    }

    private static void conferirHash(HttpExchange ex, Map<String, String> valores) throws Recusa {
        if (!BarramentoIRPFUtil.gerarHashParametros(valores).equals(ex.getRequestHeaders().getFirst("hash"))) {
            throw new Recusa(RETORNO_ERRO, "Hash dos parâmetros inválido.");
        }
    }

    private static Map<String, String> parametros(String texto) {
        Map<String, String> mapa = new LinkedHashMap<>();
        for (String par : texto == null || texto.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(texto.split("&"))) {
            String[] nomeValor = par.split("=", 2);
            mapa.put(nomeValor[0], nomeValor.length > 1 ? nomeValor[1] : "");
        }
        return mapa;
    }

    private void sucesso(HttpExchange ex, String conteudo) throws IOException {
        RetornoBarramento retorno = new RetornoBarramento();
        retorno.setCodigoRetorno(RETORNO_OK);
        retorno.setMensagemRetorno("Sucesso");
        retorno.setConteudo(conteudo);
        json(ex, retorno);
    }

    private void erro(HttpExchange ex, String codigo, String mensagem) throws IOException {
        RetornoBarramento retorno = new RetornoBarramento();
        retorno.setCodigoRetorno(codigo);
        retorno.setMensagemRetorno(mensagem);
        json(ex, retorno);
    }

    private void json(HttpExchange ex, RetornoBarramento retorno) throws IOException {
        responder(ex, "application/json; charset=UTF-8", gson.toJson(retorno).getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange ex, String corpo) throws IOException {
        responder(ex, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><body>" + corpo + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void responder(HttpExchange ex, String tipo, byte[] corpo) throws IOException {
        ex.getResponseHeaders().add("Content-Type", tipo);
        ex.sendResponseHeaders(200, corpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(corpo);
        }
    }
}
