/*
 * Client for a remote REST service that saves and recovers declarations online, imports data,
 * fetches access tokens and evaluation links, and produces DARF PDFs, together with a local HTTP
 * server that completes a browser login. Every remote call ends in the chamarServicoRest pair,
 * which sends form-encoded parameters with hash, versao_pgd and exercicio headers and never
 * throws: it returns either the raw body of a 200 response or the UTF-8 JSON of a
 * RetornoBarramento with code 99. Callers parse that JSON with Gson and either return its content
 * or throw BarramentoException when the code is not RETORNO_OK. The static token and usuarioLogado
 * are written by the login handler on the server thread and read by the calls that send an
 * Authorization header; logout clears them.
 */
package serpro.ppgd.irpf.nuvem;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jsignnet.aplicacao.Hash;
import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.erro.ErroAoGerarPKCS7;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

import serpro.ppgd.app.PGDAb;
import serpro.ppgd.irpf.IRPFFacade;
import serpro.ppgd.irpf.exception.AplicacaoException;
import serpro.ppgd.irpf.exception.BarramentoException;
import serpro.ppgd.irpf.nuvem.carneleao.CarneLeao;
import serpro.ppgd.irpf.util.ConstantesGlobaisIRPF;
import serpro.ppgd.irpf.util.DataUtil;
import serpro.ppgd.irpf.util.MensagemUtil;
import serpro.ppgd.negocio.ConstantesGlobais;
import serpro.ppgd.negocio.Valor;
import serpro.ppgd.negocio.util.FabricaUtilitarios;
import serpro.ppgd.negocio.util.LogPPGD;

public class BarramentoIRPFService {
    /**
     * Compared with RetornoBarramento.getCodigoRetorno(); only RETORNO_OK counts as success in
     * this class, and RETORNO_ERRO is the code every locally built failure carries.
     */
    public final static String RETORNO_OK = "00";
    public static final String RETORNO_CAPTCHA_INCORRETO = "90";
    public static final String RETORNO_ERRO = "99";
    public static final String RETORNO_CPF_NAO_EXISTE = "94";
    /**
     * Decided once, when the class loads, from the url_base_rest property or, without it, from the
     * versao_testes property. Every endpoint URL below is built from it.
     */
    private final static String URL_BASE_REST = FabricaUtilitarios.getProperties().getProperty("url_base_rest", Boolean.parseBoolean(FabricaUtilitarios.getProperties().getProperty("versao_testes")) ? "https://wsrascunhoirpf.hom.receita.fazenda.gov.br/barramentoirpfpgd/rest" : "https://wsrascunhoirpf.receita.fazenda.gov.br/barramentoirpfpgd/rest");
    private final static String URL_OBTER_CAPTCHA = URL_BASE_REST + "/captcha";
    private final static String URL_OBTER_CAPTCHA_AUDIO = URL_OBTER_CAPTCHA + "/som";
    private final static String URL_SALVAR_ONLINE = URL_BASE_REST + "/salvar/declaracao";
    private final static String URL_RECUPERAR_ONLINE = URL_BASE_REST + "/recuperar/declaracao";
    private final static String URL_CALCULAR_DARF = URL_BASE_REST + "/calcularDarf";
    private final static String URL_CALCULAR_MULTA_DARF_AUXILIO = URL_BASE_REST + "/darfAuxilioEmergencial";
    private final static String URL_AUTENTICACAO = URL_BASE_REST + "/autenticacao";
    public final static String URL_AUTENTICACAO_GOV_LOGIN_REDIRECT = URL_BASE_REST + "/login/redirect";
    private final static String URL_AUTENTICACAO_GOV_TOKEN = URL_BASE_REST + "/login/token";
    public final static String URL_AUTENTICACAO_GOV_CONFRIMA_LOGIN = URL_BASE_REST + "/login/finished";
    public final static String URL_AUTENTICACAO_GOV_LOGOUT_REDIRECT = URL_BASE_REST + "/logout/redirect";
    private final static String URL_IMPORTAR_CARNE_LEAO = URL_BASE_REST + "/importar/carneleao";
    private final static String URL_PRE_PREENCHIDA = URL_BASE_REST + "/importar/prepreenchida";
    private final static String URL_DARF_ECA = URL_BASE_REST + "/darf/eca";
    private final static String URL_DARF_IDOSO = URL_BASE_REST + "/darf/idoso";
    private final static String URL_DARF_QUOTA = URL_BASE_REST + "/darf/quota";
    private final static String URL_DARF_MAED = URL_BASE_REST + "/darf/maed";
    private final static String URL_DARF_MAED_ESPOLIO = URL_BASE_REST + "/darf/maedEspolio";
    public final static String URL_AVALIACAO_USR_LOGADO = URL_BASE_REST + "/avaliacao/usuarioAutenticado";
    public final static String URL_AVALIACAO_USR_ANONIMO = URL_BASE_REST + "/avaliacao/usuarioAnonimo";
    /**
     * Value of the versao_txt property, sent as the versao_pgd header on every request and put
     * into the captcha hash.
     */
    private final static String versaoPGD = FabricaUtilitarios.getProperties().getProperty("versao_txt");
    /**
     * Local login server; non-null only between initHTTPLocalhostServer and
     * stopHTTPLocalhostServer, and being non-null is what makes a second init call do nothing.
     */
    private static HttpServer server = null;
    /**
     * Set by the login handler after the token is decoded; stays null until a login succeeds and
     * returns to null on logout.
     */
    private static UsuarioLogado usuarioLogado = null;
    /**
     * Access token from the login exchange, sent unchanged as the Authorization header by
     * salvarDecOnline, recuperarDecOnline, obterPrePreenchida, the Carne Leao import by login and
     * the logged-in evaluation link.
     */
    private static String token = null;

    /**
     * Splits a query into name/value pairs, keeping the order of appearance; a repeated name keeps
     * its last value, a value holding '=' keeps only the text up to the next '=', and a pair with
     * no value ("a" or "a=") makes paramPair[1] throw ArrayIndexOutOfBoundsException. Example:
     * "code=abc&state=42" gives {code=abc, state=42}. A null query throws NullPointerException,
     * which login avoids by checking first.
     */
    public static Map<String, String> getQueryMap(String query) {
        String[] params = query.split("&");
        Map<String, String> map = new LinkedHashMap<>();

        for (String param : params) {
            String[] paramPair = param.split("=");
            String paramName = paramPair[0];
            String paramValue = paramPair[1];
            map.put(paramName, paramValue);
        }

        return map;
    }

    /**
     * Forgets the session held in the static fields; a running local server is left as it is.
     */
    public static void logout() {
        usuarioLogado = null;
        token = null;
    }

    /**
     * Handles one visit to /irpf/login and always answers with a redirect. The browser visits
     * twice: first with no query, when it is sent to the remote login page carrying originalState;
     * then with code and state, after the remote login redirects back. Returns true only for a
     * second visit that ended in a valid login and throws BarramentoException, after the redirect
     * has been sent, when the state or the token exchange fails.
     */
    private static boolean login(HttpExchange httpExchange, String originalState) throws BarramentoException {
        String query = httpExchange.getRequestURI().getQuery();
        System.out.println("Query: " + query);
        BarramentoException ex = null;
        boolean ret;
        String url;
        // A query means the remote login has redirected back; without one this is the first visit.
        if (query != null) {
            Map<String, String> queryMap = getQueryMap(query);
            String code = queryMap.get("code");
            String state = queryMap.get("state");
            String codigoRetorno;
            String mensagemRetorno;
            // state must echo the value the server was started with; a missing state is null and
            // fails this check too, so no token is requested.
            if (originalState.equals(state)) {
                try {
                    // Token first, then the user decoded from it; if either throws, token may
                    // already hold the new value while usuarioLogado keeps its old one.
                    token = obterTokenAcessoIRPF(code, state);
                    usuarioLogado = obterUsuarioLogado(token);
                    // On success the confirmation page receives code 0 and the user's name as its
                    // message; the failure branches send code 1 with the error text.
                    codigoRetorno = "0";
                    mensagemRetorno = usuarioLogado.getNome();
                    if (ConstantesGlobaisIRPF.VERSAO_TESTES) {
                        try {
                            System.out.println("tokenAcessoIRPF:" + new String(Base64.decodeBase64(token.split("\\.")[1].getBytes()), "UTF-8"));
                        } catch (Exception e) {
                        }
                    }
                } catch (BarramentoException e) {
                    codigoRetorno = "1";
                    mensagemRetorno = "Ocorreu um erro durante a solicitação de acesso a dados do contribuinte. " + e.getMessage();
                    ex = new BarramentoException(mensagemRetorno, codigoRetorno, e);
                }
            } else {
                codigoRetorno = "1";
                mensagemRetorno = "Dados de entrada incorretos. Estado inválido.";
                ex = new BarramentoException(mensagemRetorno, codigoRetorno);
            }

            // The message is percent-encoded in ISO-8859-1, so a space becomes "+" and "ç" becomes
            // "%E7"; exercicio is appended unencoded.
            String responseQuery = "exercicio=" + ConstantesGlobais.EXERCICIO + "&codigoRetorno=" + codigoRetorno + "&mensagemRetorno=" + URLEncoder.encode(mensagemRetorno, StandardCharsets.ISO_8859_1);
            url = URL_AUTENTICACAO_GOV_CONFRIMA_LOGIN + "?" + responseQuery;
            ret = true;
        } else {
            // originalState is appended as is, so it must not need URL encoding.
            url = URL_AUTENTICACAO_GOV_LOGIN_REDIRECT + "?exercicio=" + ConstantesGlobais.EXERCICIO + "&state=" + originalState;
            ret = false;
        }

        // The redirect is sent before any exception is thrown, so the browser always leaves this
        // page and only then does the caller learn of a failure.
        redirectHTTP(httpExchange, url);
        if (ex != null) {
            throw ex;
        } else {
            // false on the first visit keeps the caller's success callback from running before the
            // user has logged in.
            return ret;
        }
    }

    /**
     * Answers the exchange with a 301 redirect to url and an empty body; the no-cache header keeps
     * the browser from reusing an old redirect on the next visit.
     */
    public static void redirectHTTP(HttpExchange httpExchange, String url) throws BarramentoException {
        httpExchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        httpExchange.getResponseHeaders().add("Cache-Control", "no-cache, no-store, must-revalidate");
        httpExchange.getResponseHeaders().add("Location", url);

        try {
            // A length of 0 tells HttpServer to use chunked encoding; closing the body at once
            // ends it with no content and completes the exchange.
            httpExchange.sendResponseHeaders(301, 0L);
            httpExchange.getResponseBody().close();
        } catch (Exception e) {
            // Any send failure becomes the same message with RETORNO_ERRO; the original cause is
            // not kept.
            throw new BarramentoException("Ocorreu um erro ao acessar serviço para confirmação de Login.", RETORNO_ERRO);
        }
    }

    /**
     * Stops the local server if one is running; calling it when none is running does nothing.
     */
    public static void stopHTTPLocalhostServer() {
        if (server != null) {
            // The cast depends on initHTTPLocalhostServer having set an ExecutorService as the
            // server's executor.
            ExecutorService ex = (ExecutorService) server.getExecutor();

            try {
                // shutdown runs as a task on the server's single thread, so it runs only after any
                // exchange already queued there; afterwards the executor accepts no new tasks.
                ex.submit(() -> {
                    ex.shutdown();
                });
                // A delay of 0 closes the listener without waiting for open exchanges.
                server.stop(0);
                // Clearing the field lets a later initHTTPLocalhostServer create a fresh server.
                server = null;
                System.out.println("\nHTTP stoping server");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Starts the local login server on port 9991 unless one already runs; a second call while it
     * runs changes nothing, so the state and callbacks of the first call stay in force. The
     * callbacks run on the server thread: executarAposSucesso after a valid login,
     * executarAposErro when login throws.
     */
    public static void initHTTPLocalhostServer(Runnable executarAposSucesso, Runnable executarAposErro, String state) throws BarramentoException {
        try {
            if (server == null) {
                // Backlog 0 leaves the queue length to the system default; binding fails here if
                // the port is already in use.
                server = HttpServer.create(new InetSocketAddress(9991), 0);
                ExecutorService ex = Executors.newSingleThreadExecutor();
                // The handler captures state and both callbacks from this call; the first visit
                // returns false from login, so neither callback runs for it.
                server.createContext("/irpf/login", (httpExchange) -> {
                    System.out.println("-----------------------------------------");
                    System.out.println("Executando /irpf/login");
                    System.out.println("-----------------------------------------");

                    try {
                        if (login(httpExchange, state)) {
                            executarAposSucesso.run();
                        }
                    } catch (BarramentoException e) {
                        e.printStackTrace();
                        executarAposErro.run();
                    }

                });
                // One thread handles every exchange, so two logins are never processed at the same
                // time and writes to token and usuarioLogado come from a single thread.
                server.setExecutor(ex);
                server.start();
                System.out.println("HTTP server started");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            RetornoBarramento retornoBarramento = new RetornoBarramento();
            retornoBarramento.setCodigoRetorno(RETORNO_ERRO);
            retornoBarramento.setMensagemRetorno("Não foi possível iniciar o serviço de Login");
            retornoBarramento.setException(e.getMessage());
            throw new BarramentoException(retornoBarramento);
        }
    }

    /**
     * Exchanges the code and state from the login redirect for a token: posts both as form fields
     * with their hash and returns the content of a RETORNO_OK reply. A transport failure arrives
     * as the error JSON built by chamarServicoRest, so it is thrown here like any other rejected
     * reply.
     */
    public static String obterTokenAcessoIRPF(String code, String state) throws BarramentoException {
        Map<String, String> parametros = new LinkedHashMap<>();
        parametros.put("code", code);
        parametros.put("state", state);
        String hashParametros = BarramentoIRPFUtil.gerarHashParametros(parametros);
        byte[] retorno = chamarServicoRestPost(URL_AUTENTICACAO_GOV_TOKEN, parametros, hashParametros);
        String json = StringUtils.newStringUtf8(retorno).trim();
        if (ConstantesGlobaisIRPF.VERSAO_TESTES) {
            System.out.println("Parametros: " + parametros.toString());
            System.out.println("Retorno: " + json);
        }

        Gson gson = new Gson();
        RetornoBarramento retornoBarramento = gson.fromJson(json, RetornoBarramento.class);
        if (retornoBarramento.getCodigoRetorno().equals(RETORNO_OK)) {
            return retornoBarramento.getConteudo();
        } else {
            throw new BarramentoException(retornoBarramento);
        }
    }

    /**
     * Reads the user from the token without contacting the service: the second dot-separated part
     * is Base64-decoded and parsed as JSON. Example: for "aaa.bbb.ccc" only "bbb" is decoded.
     */
    public static UsuarioLogado obterUsuarioLogado(String token) throws BarramentoException {
        try {
            String json = new String(Base64.decodeBase64(token.split("\\.")[1].getBytes()), "UTF-8");
            Gson gson = new Gson();
            return gson.fromJson(json, UsuarioLogado.class);
        } catch (Throwable e) {
            RetornoBarramento retBarramento = new RetornoBarramento();
            retBarramento.setCodigoRetorno(RETORNO_ERRO);
            retBarramento.setMensagemRetorno("Serviço retornou um dado inválido.");
            retBarramento.setException(ExceptionUtils.getFullStackTrace(e));
            throw new BarramentoException(retBarramento);
        }
    }

    /**
     * Calls the anonymous evaluation service with the current time in milliseconds as the protocol
     * and logs only the error message if it fails.
     */
    public static void main(String[] args) {
        try {
            obterLinkAvaliacaoUsuarioAnonimo(new Date().getTime() + "");
        } catch (Exception e) {
            LogPPGD.erro(e.getMessage());
        }

    }

    /**
     * Imports Carne Leao data for cpfContribuinte from the previous exercise using the login
     * token; the holder's CPF comes from the declaration currently open in IRPFFacade.
     * getURLConnection throws AplicacaoException if the URL cannot be opened.
     */
    public static CarneLeao importarCarneLeaoComLoginGovBr(String cpfContribuinte) throws BarramentoException, AplicacaoException {
        String url = URL_IMPORTAR_CARNE_LEAO + "/" + cpfContribuinte + "/" + ConstantesGlobais.EXERCICIO_ANTERIOR + "?cpfTitular=" + IRPFFacade.getInstancia().getIdDeclaracaoAberto().getCpf().naoFormatado();
        HttpURLConnection con = getURLConnection(url);
        try {
            // Sending the token here is what identifies the logged-in user; with no login the
            // service gets no valid credential and its reply is thrown by tratarRetornoCarneLeao.
            con.setRequestProperty("Authorization", token);
            byte[] retorno = chamarServicoRest(con, "GET", null, null);
            String json = StringUtils.newStringUtf8(retorno).trim();
            if (ConstantesGlobaisIRPF.VERSAO_TESTES) {
                System.out.println("Retorno: " + json);
            }
            return tratarRetornoCarneLeao(json);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Imports Carne Leao data by access code and password instead of the login token: the four
     * values go as form fields with their hash, and no Authorization header is sent.
     */
    public static CarneLeao importarCarneLeaoComCodigoAcesso(String cpfContribuinte, String cpfSolicitante, String codigoAcesso, String senhaAcesso) throws BarramentoException {
        Map<String, String> parametros = new LinkedHashMap<>();
        parametros.put("cpfTitular", IRPFFacade.getInstancia().getIdDeclaracaoAberto().getCpf().naoFormatado());
        parametros.put("cpfSolicitante", cpfSolicitante);
        parametros.put("codigo", codigoAcesso);
        parametros.put("senha", senhaAcesso);
        // The hash is computed from the real values before the password is masked for the log copy
        // below.
        String hashParametros = BarramentoIRPFUtil.gerarHashParametros(parametros);
        byte[] retorno = chamarServicoRestPost(URL_IMPORTAR_CARNE_LEAO + "/" + cpfContribuinte + "/" + ConstantesGlobais.EXERCICIO_ANTERIOR, parametros, hashParametros);
        String json = StringUtils.newStringUtf8(retorno).trim();
        if (ConstantesGlobaisIRPF.VERSAO_TESTES) {
            // a senha de acesso não é exibida no log
            Map<String, String> parametrosLog = new LinkedHashMap<>(parametros);
            parametrosLog.put("senha", "***");
            System.out.println("Parametros: " + parametrosLog.toString());
            System.out.println("Retorno: " + json);
        }
        return tratarRetornoCarneLeao(json);
    }

    /**
     * Parses the reply envelope and then parses its content a second time, as CarneLeao JSON; any
     * code other than RETORNO_OK becomes a BarramentoException carrying the whole envelope.
     */
    private static CarneLeao tratarRetornoCarneLeao(String json) throws BarramentoException {
        Gson gson = new Gson();
        RetornoBarramento retornoBarramento = gson.fromJson(json, RetornoBarramento.class);
        if (retornoBarramento.getCodigoRetorno().equals(RETORNO_OK)) {
            return gson.fromJson(retornoBarramento.getConteudo(), CarneLeao.class);
        } else {
            throw new BarramentoException(retornoBarramento);
        }
    }

    /**
     * Requests a captcha image and token; the hash is computed over versao_pgd and exercicio, the
     * same values chamarServicoRest sends as headers, while no form fields are sent.
     */
    @Deprecated
    public static Captcha obterCaptcha() throws BarramentoException {
        Map<String, String> parametros = new LinkedHashMap<>();
        parametros.put("versao_pgd", versaoPGD);
        parametros.put("exercicio", ConstantesGlobais.EXERCICIO);
        String hashParametros = BarramentoIRPFUtil.gerarHashParametros(parametros);
        byte[] retorno = chamarServicoRestGet(URL_OBTER_CAPTCHA, null, hashParametros);
        String json = StringUtils.newStringUtf8(retorno);
        if (ConstantesGlobaisIRPF.VERSAO_TESTES) {
            System.out.println("Parametros: " + parametros.toString());
            System.out.println("Retorno: " + json);
        }

        Gson gson = new Gson();
        RetornoBarramento retornoBarramento = gson.fromJson(json, RetornoBarramento.class);
        if (retornoBarramento.getCodigoRetorno().equals(RETORNO_OK)) {
            Captcha captcha = new Captcha();
            // conteúdo no formato token@captcha
            String[] respostaArray = retornoBarramento.getConteudo().split("@");
            captcha.setToken(respostaArray[0]);
            captcha.setCaptcha(respostaArray[1]);
            return captcha;
        } else {
            throw new BarramentoException(retornoBarramento);
        }
    }

    /**
     * Returns the audio bytes for a captcha token as received; on any failure the bytes are
     * instead the UTF-8 JSON of an error RetornoBarramento.
     */
    @Deprecated
    public static byte[] obterCaptchaSom(String token) {
        return chamarServicoRestGet(URL_OBTER_CAPTCHA_AUDIO + "/" + token, null, null);
    }

    /**
     * Uploads a declaration for cpf and exercicio with the login token; returns nothing on
     * RETORNO_OK and throws BarramentoException for any other code.
     */
    public static void salvarDecOnline(String declaracao, boolean retificadora, String exercicio, String cpf) throws BarramentoException {
        Map<String, String> parametros = new LinkedHashMap<>();
        parametros.put("dec", declaracao);
        // The amendment flag travels as "S" or "N".
        parametros.put("inRetificadora", retificadora ? "S" : "N");
        if (ConstantesGlobaisIRPF.VERSAO_TESTES) {
            System.out.println("Parametros: " + parametros.toString());
        }

        String hashParametros = BarramentoIRPFUtil.gerarHashParametros(parametros);
        HttpURLConnection con = null;

        try {
            // A malformed URL or an open failure is caught below and reported with the
            // nuvem.erro.inesperado message and the stack trace.
            URL obj = new URL(URL_SALVAR_ONLINE + "/" + cpf + "/" + exercicio);
            System.out.println("URL: " + obj);
            con = getURLConnection(obj);
            con.setRequestProperty("Authorization", token);
        } catch (IOException e) {
            LogPPGD.erro(e.getMessage());
            String msgErro = MensagemUtil.getMensagem("nuvem.erro.inesperado");
            RetornoBarramento retornoBarramento = new RetornoBarramento();
            retornoBarramento.setCodigoRetorno(RETORNO_ERRO);
            retornoBarramento.setMensagemRetorno(msgErro);
            retornoBarramento.setException(ExceptionUtils.getFullStackTrace(e));
            throw new BarramentoException(retornoBarramento);
        }

        // From here transport and HTTP errors come back as error JSON with code 99, not as
        // exceptions.
        byte[] retorno = chamarServicoRest(con, "POST", parametros, hashParametros);
        String json = StringUtils.newStringUtf8(retorno).trim();
        if (ConstantesGlobaisIRPF.VERSAO_TESTES) {
            System.out.println("Retorno: " + json);
        }

        Gson gson = new Gson();
        RetornoBarramento retornoBarramento = gson.fromJson(json, RetornoBarramento.class);
        if (!retornoBarramento.getCodigoRetorno().equals(RETORNO_OK)) {
            throw new BarramentoException(retornoBarramento);
        }
    }

    /**
     * Downloads the stored declaration for cpf and exercicio with the login token and returns the
     * content of a RETORNO_OK reply.
     */
    public static String recuperarDecOnline(String exercicio, String cpf) throws BarramentoException {
        HttpURLConnection con = null;

        try {
            URL obj = new URL(URL_RECUPERAR_ONLINE + "/" + cpf + "/" + exercicio);
            System.out.println("URL: " + obj);
            if (ConstantesGlobaisIRPF.VERSAO_TESTES) {
                System.out.println("Authorization: " + (token == null ? "null" : "***"));
            }

            con = getURLConnection(obj);
            con.setRequestProperty("Authorization", token);
        } catch (IOException e) {
            LogPPGD.erro(e.getMessage());
            String msgErro = MensagemUtil.getMensagem("nuvem.erro.inesperado");
            RetornoBarramento retornoBarramento = new RetornoBarramento();
            retornoBarramento.setCodigoRetorno(RETORNO_ERRO);
            retornoBarramento.setMensagemRetorno(msgErro);
            retornoBarramento.setException(ExceptionUtils.getFullStackTrace(e));
            throw new BarramentoException(retornoBarramento);
        }

        // GET with no parameters, so no request body is written.
        byte[] retorno = chamarServicoRest(con, "GET", null, null);
        String json = StringUtils.newStringUtf8(retorno).trim();
        if (ConstantesGlobaisIRPF.VERSAO_TESTES) {
            System.out.println("Retorno: " + json);
        }

        Gson gson = new Gson();
        RetornoBarramento retornoBarramento = gson.fromJson(json, RetornoBarramento.class);
        if (retornoBarramento.getCodigoRetorno().equals(RETORNO_OK)) {
            return retornoBarramento.getConteudo();
        } else {
            throw new BarramentoException(retornoBarramento);
        }
    }

    /**
     * Fetches an access token for exercicio without any Authorization header and returns it from a
     * RETORNO_OK reply; an unopenable URL throws AplicacaoException from getURLConnection.
     */
    public static String obterTokenAcessoCertificado(String exercicio) throws BarramentoException, AplicacaoException {
        HttpURLConnection con = getURLConnection(URL_AUTENTICACAO + "/token/" + exercicio);

        byte[] retorno;
        try {
            retorno = chamarServicoRest(con, "GET", null, null);
        } finally {
            if (con != null) {
                con.disconnect();
            }

        }

        String json = StringUtils.newStringUtf8(retorno).trim();
        Gson gson = new Gson();
        RetornoBarramento retornoBarramento = gson.fromJson(json, RetornoBarramento.class);
        if (retornoBarramento.getCodigoRetorno().equals(RETORNO_OK)) {
            return retornoBarramento.getConteudo();
        } else {
            throw new BarramentoException(retornoBarramento);
        }
    }

    /**
     * Fetches prefilled declaration data for cpf and the current exercise with the login token and
     * returns the whole envelope on RETORNO_OK, so the caller reads conteudo itself.
     */
    public static RetornoBarramento obterPrePreenchida(String cpf) throws BarramentoException, AplicacaoException {
        String url = URL_PRE_PREENCHIDA + "/" + cpf + "/" + ConstantesGlobais.EXERCICIO;
        HttpURLConnection con = getURLConnection(url);
        try {
            con.setRequestProperty("Authorization", token);
            byte[] retorno = chamarServicoRest(con, "GET", null, null);
            String json = StringUtils.newStringUtf8(retorno).trim();
            if (ConstantesGlobaisIRPF.VERSAO_TESTES) {
                System.out.println("Parametros: Authorization:" + (token == null ? "null" : "***"));
                System.out.println("Retorno: " + json);
            }
            Gson gson = new Gson();
            RetornoBarramento retornoBarramento = gson.fromJson(json, RetornoBarramento.class);
            if (retornoBarramento.getCodigoRetorno().equals(RETORNO_OK)) {
                return retornoBarramento;
            } else {
                // Unlike the other methods, the envelope is not passed on: the message and code
                // are copied and the server's exception text is wrapped as the cause.
                throw new BarramentoException(retornoBarramento.getMensagemRetorno(), retornoBarramento.getCodigoRetorno(), new Exception("Erro: " + retornoBarramento.getException()));
            }
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Signs conteudo as PKCS#7 with the certificate's own hash algorithm and container password
     * and returns it Base64-encoded; a signing failure becomes AplicacaoException.
     */
    public static String gerarAssinaturaBase64(X509CertificadoWrapper certificado, byte[] conteudo) throws AplicacaoException {
        try {
            byte[] assinatura = certificado.assinaPKCS7(Hash.MESMO_DO_CERTIFICADO, conteudo, certificado.getSenhaContainer(), true, true);
            // The two true flags ask commons-codec for chunked output, in lines of 76 characters
            // ending in CRLF, using the URL-safe alphabet with '-' and '_' and no '=' padding.
            return new String(Base64.encodeBase64(assinatura, true, true));
        } catch (ErroAoGerarPKCS7 e) {
            throw new AplicacaoException("Ocorreu um erro durante assinatura de dados.", e, false);
        }
    }

    /**
     * Requests the PDF payment slip for one quota and returns the PDF bytes decoded from the
     * Base64 content of a RETORNO_OK reply.
     */
    public static byte[] obterPdfDarfQuota(String cpf, String nomeContribuinte, String observacoes, String descricaoPrincipal, String descricoesAdicionais, Date periodoApuracao, Integer quota, Date dataVencimento, Date dataArrecadacao, Date dataFinalEntrega, Float valorPrincipal) throws AplicacaoException, BarramentoException {
        // Two fixed decimals with a dot and no grouping whatever the default locale: 1234.5f
        // becomes "1234.50".
        DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

        String principal;
        try {
            // A null amount makes DecimalFormat throw IllegalArgumentException, reported as an
            // invalid quota value.
            principal = df.format(valorPrincipal);
        } catch (Exception e) {
            throw new AplicacaoException("Valor da quota com formato inválido.", false);
        }

        Map<String, String> parametros = new LinkedHashMap<>();
        // Text fields are percent-encoded here, before hashing, because chamarServicoRest joins
        // values without encoding them; the hash therefore covers the encoded forms.
        parametros.put("nomeContribuinte", URLEncoder.encode(nomeContribuinte, StandardCharsets.ISO_8859_1));
        parametros.put("observacoes", URLEncoder.encode(observacoes, StandardCharsets.ISO_8859_1));
        parametros.put("descricaoPrincipal", URLEncoder.encode(descricaoPrincipal, StandardCharsets.ISO_8859_1));
        parametros.put("descricoesAdicionais", URLEncoder.encode(descricoesAdicionais, StandardCharsets.ISO_8859_1));
        parametros.put("principal", principal);
        // quota must not be null, since toString() is called on it.
        parametros.put("quota", quota.toString());
        parametros.put("periodoApuracao", DataUtil.formatarDataSemBarras(periodoApuracao));
        parametros.put("dataFinalEntrega", DataUtil.formatarDataSemBarras(dataFinalEntrega));
        parametros.put("dataVencimento", DataUtil.formatarDataSemBarras(dataVencimento));
        // The collection date is optional and its field is left out entirely when absent; the
        // other dates are always sent.
        if (dataArrecadacao != null) {
            parametros.put("dataArrecadacao", DataUtil.formatarDataSemBarras(dataArrecadacao));
        }

        // LinkedHashMap keeps insertion order, so the form body lists the fields in the order they
        // were put.
        String hashParametros = BarramentoIRPFUtil.gerarHashParametros(parametros);
        byte[] retorno = chamarServicoRestPost(URL_DARF_QUOTA + "/" + cpf, parametros, hashParametros);
        String json = StringUtils.newStringUtf8(retorno).trim();
        if (ConstantesGlobaisIRPF.VERSAO_TESTES) {
            System.out.println("Parametros: " + parametros.toString());
            System.out.println("Retorno: " + json);
        }

        Gson gson = new Gson();

        RetornoBarramento retornoBarramento;
        // A reply that is not valid JSON for the envelope becomes a BarramentoException with the
        // Gson error as cause.
        try {
            retornoBarramento = gson.fromJson(json, RetornoBarramento.class);
        } catch (Exception e) {
            RetornoBarramento retornoErro = new RetornoBarramento();
            retornoErro.setCodigoRetorno(RETORNO_ERRO);
            retornoErro.setMensagemRetorno("Ocorreu um erro ao gerar o Darf.");
            retornoErro.setException("Erro durante consulta ao DARF. [Retorno:" + json + "]");
            throw new BarramentoException(retornoErro.getMensagemRetorno(), retornoErro.getCodigoRetorno(), e);
        }

        // On RETORNO_OK the content is the PDF in Base64; other codes are thrown with the server's
        // envelope.
        if (retornoBarramento.getCodigoRetorno().equals(RETORNO_OK)) {
            try {
                return Base64.decodeBase64(retornoBarramento.getConteudo());
            } catch (Throwable e) {
                RetornoBarramento retornoErro = new RetornoBarramento();
                retornoErro.setCodigoRetorno(RETORNO_ERRO);
                retornoErro.setMensagemRetorno("Ocorreu um erro ao gerar o Darf.");
                retornoErro.setException("Erro durante consulta ao DARF. [Retorno:" + json + "]");
                e.printStackTrace();
                throw new BarramentoException(retornoErro);
            }
        } else {
            throw new BarramentoException(retornoBarramento);
        }
    }

    /**
     * Child and adolescent fund donation slip; same parameters and handling as
     * obterPdfDarfDoacoes, only the endpoint differs.
     */
    public static byte[] obterPdfDarfECA(String cpf, String nomeContribuinte, String observacoes, String descricaoPrincipal, String descricoesAdicionais, Date periodoApuracao, Date dataVencimento, Date dataLimitePagamento, Float valorPrincipal, String cnpjFundo) throws AplicacaoException, BarramentoException {
        return obterPdfDarfDoacoes(URL_DARF_ECA, cpf, nomeContribuinte, observacoes, descricaoPrincipal, descricoesAdicionais, periodoApuracao, dataVencimento, dataLimitePagamento, valorPrincipal, cnpjFundo);
    }

    /**
     * Elderly fund donation slip; same as obterPdfDarfECA except for the endpoint.
     */
    public static byte[] obterPdfDarfIdoso(String cpf, String nomeContribuinte, String observacoes, String descricaoPrincipal, String descricoesAdicionais, Date periodoApuracao, Date dataVencimento, Date dataLimitePagamento, Float valorPrincipal, String cnpjFundo) throws AplicacaoException, BarramentoException {
        return obterPdfDarfDoacoes(URL_DARF_IDOSO, cpf, nomeContribuinte, observacoes, descricaoPrincipal, descricoesAdicionais, periodoApuracao, dataVencimento, dataLimitePagamento, valorPrincipal, cnpjFundo);
    }

    /**
     * Shared body of the donation slips: formats the amount, percent-encodes the text fields,
     * posts them with their hash to url plus "/" plus cpf, and returns the PDF decoded from the
     * Base64 content of a RETORNO_OK reply.
     */
    protected static byte[] obterPdfDarfDoacoes(String url, String cpf, String nomeContribuinte, String observacoes, String descricaoPrincipal, String descricoesAdicionais, Date periodoApuracao, Date dataVencimento, Date dataLimitePagamento, Float valorPrincipal, String cnpjFundo) throws AplicacaoException, BarramentoException {
        DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

        String principal;
        try {
            principal = df.format(valorPrincipal);
        } catch (Exception e) {
            throw new AplicacaoException("Valor da quota com formato inválido.", false);
        }

        Map<String, String> parametros = new LinkedHashMap<>();
        parametros.put("nomeContribuinte", URLEncoder.encode(nomeContribuinte, StandardCharsets.ISO_8859_1));
        parametros.put("observacoes", URLEncoder.encode(observacoes, StandardCharsets.ISO_8859_1));
        parametros.put("descricaoPrincipal", URLEncoder.encode(descricaoPrincipal, StandardCharsets.ISO_8859_1));
        parametros.put("descricoesAdicionais", URLEncoder.encode(descricoesAdicionais, StandardCharsets.ISO_8859_1));
        parametros.put("principal", principal);
        parametros.put("periodoApuracao", DataUtil.formatarDataSemBarras(periodoApuracao));
        parametros.put("dataLimitePagamento", DataUtil.formatarDataSemBarras(dataLimitePagamento));
        parametros.put("dataVencimento", DataUtil.formatarDataSemBarras(dataVencimento));
        // The fund's CNPJ travels under the field name "Referencia", encoded like the other text
        // fields.
        parametros.put("Referencia", URLEncoder.encode(cnpjFundo, StandardCharsets.ISO_8859_1));
        String hashParametros = BarramentoIRPFUtil.gerarHashParametros(parametros);
        byte[] retorno = chamarServicoRestPost(url + "/" + cpf, parametros, hashParametros);
        String json = StringUtils.newStringUtf8(retorno).trim();
        if (ConstantesGlobaisIRPF.VERSAO_TESTES) {
            System.out.println("Parametros: " + parametros.toString());
            System.out.println("Retorno: " + json);
        }

        Gson gson = new Gson();

        RetornoBarramento retornoBarramento;
        try {
            retornoBarramento = gson.fromJson(json, RetornoBarramento.class);
        } catch (Exception e) {
            RetornoBarramento retornoErro = new RetornoBarramento();
            retornoErro.setCodigoRetorno(RETORNO_ERRO);
            retornoErro.setMensagemRetorno("Ocorreu um erro ao gerar o Darf.");
            // Parse failures here keep the raw reply in the exception field of the thrown
            // envelope.
            retornoErro.setException("Erro durante consulta ao DARF. Retorno inválidos. [Retorno:" + json + "]");
            e.printStackTrace();
            throw new BarramentoException(retornoErro);
        }

        if (retornoBarramento.getCodigoRetorno().equals(RETORNO_OK)) {
            try {
                return Base64.decodeBase64(retornoBarramento.getConteudo());
            } catch (Throwable e) {
                RetornoBarramento retornoErro = new RetornoBarramento();
                retornoErro.setCodigoRetorno(RETORNO_ERRO);
                retornoErro.setMensagemRetorno("Ocorreu um erro ao gerar o Darf.");
                retornoErro.setException("Erro durante consulta ao DARF. Formato inválido. [Retorno:" + json + "]");
                e.printStackTrace();
                throw new BarramentoException(retornoErro);
            }
        } else {
            throw new BarramentoException(retornoBarramento);
        }
    }

    /**
     * MAED slip; delegates to the shared method with the MAED endpoint.
     */
    public static byte[] obterPdfDarfMaed(String cpf, String nomeContribuinte, String observacoes, String descricaoPrincipal, String descricoesAdicionais, Date periodoApuracao, Date dataVencimento, Float valorPrincipal) throws AplicacaoException, BarramentoException {
        return obterPdfDarfMaed(URL_DARF_MAED, cpf, nomeContribuinte, observacoes, descricaoPrincipal, descricoesAdicionais, periodoApuracao, dataVencimento, valorPrincipal);
    }

    /**
     * Estate variant of the MAED slip; same as obterPdfDarfMaed except for the endpoint.
     */
    public static byte[] obterPdfDarfMaedEspolio(String cpf, String nomeContribuinte, String observacoes, String descricaoPrincipal, String descricoesAdicionais, Date periodoApuracao, Date dataVencimento, Float valorPrincipal) throws AplicacaoException, BarramentoException {
        return obterPdfDarfMaed(URL_DARF_MAED_ESPOLIO, cpf, nomeContribuinte, observacoes, descricaoPrincipal, descricoesAdicionais, periodoApuracao, dataVencimento, valorPrincipal);
    }

    /**
     * Same flow as obterPdfDarfDoacoes but with only the period and due date, no payment limit
     * date and no fund reference.
     */
    protected static byte[] obterPdfDarfMaed(String url, String cpf, String nomeContribuinte, String observacoes, String descricaoPrincipal, String descricoesAdicionais, Date periodoApuracao, Date dataVencimento, Float valorPrincipal) throws AplicacaoException, BarramentoException {
        DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

        String principal;
        try {
            principal = df.format(valorPrincipal);
        } catch (Exception e) {
            throw new AplicacaoException("Valor da quota com formato inválido.", false);
        }

        Map<String, String> parametros = new LinkedHashMap<>();
        parametros.put("nomeContribuinte", URLEncoder.encode(nomeContribuinte, StandardCharsets.ISO_8859_1));
        parametros.put("observacoes", URLEncoder.encode(observacoes, StandardCharsets.ISO_8859_1));
        parametros.put("descricaoPrincipal", URLEncoder.encode(descricaoPrincipal, StandardCharsets.ISO_8859_1));
        parametros.put("descricoesAdicionais", URLEncoder.encode(descricoesAdicionais, StandardCharsets.ISO_8859_1));
        parametros.put("principal", principal);
        parametros.put("periodoApuracao", DataUtil.formatarDataSemBarras(periodoApuracao));
        parametros.put("dataVencimento", DataUtil.formatarDataSemBarras(dataVencimento));
        String hashParametros = BarramentoIRPFUtil.gerarHashParametros(parametros);
        byte[] retorno = chamarServicoRestPost(url + "/" + cpf, parametros, hashParametros);
        String json = StringUtils.newStringUtf8(retorno).trim();
        if (ConstantesGlobaisIRPF.VERSAO_TESTES) {
            System.out.println("Parametros: " + parametros.toString());
            System.out.println("Retorno: " + json);
        }

        Gson gson = new Gson();

        RetornoBarramento retornoBarramento;
        try {
            retornoBarramento = gson.fromJson(json, RetornoBarramento.class);
        } catch (Exception e) {
            RetornoBarramento retornoErro = new RetornoBarramento();
            retornoErro.setCodigoRetorno(RETORNO_ERRO);
            retornoErro.setMensagemRetorno("Ocorreu um erro ao gerar o Darf.");
            retornoErro.setException("Erro durante consulta ao DARF. Retorno inválidos. [Retorno:" + json + "]");
            e.printStackTrace();
            throw new BarramentoException(retornoErro);
        }

        if (retornoBarramento.getCodigoRetorno().equals(RETORNO_OK)) {
            try {
                return Base64.decodeBase64(retornoBarramento.getConteudo());
            } catch (Throwable e) {
                RetornoBarramento retornoErro = new RetornoBarramento();
                retornoErro.setCodigoRetorno(RETORNO_ERRO);
                retornoErro.setMensagemRetorno("Ocorreu um erro ao gerar o Darf.");
                retornoErro.setException("Erro durante consulta ao DARF. Formato inválido. [Retorno:" + json + "]");
                e.printStackTrace();
                throw new BarramentoException(retornoErro);
            }
        } else {
            throw new BarramentoException(retornoBarramento);
        }
    }

    /**
     * Posts exercicio and the principal to the emergency aid DARF endpoint and returns the parsed
     * RetornoDarf on RETORNO_OK; unparsable replies get the
     * erro_generico_calcula_multa_darf_auxilio message.
     */
    public static RetornoDarf calcularMultaJurosDarfAuxilio(String exercicio, Valor valorPrincipal) throws BarramentoException {
        Map<String, String> parametros = new LinkedHashMap<>();
        parametros.put("exercicio", exercicio);
        // The amount is rebuilt as integer part, a dot and decimal part from Valor's own getters,
        // not through DecimalFormat.
        parametros.put("valorPrincipal", valorPrincipal.getParteInteira() + "." + valorPrincipal.getParteDecimal());
        String hashParametros = BarramentoIRPFUtil.gerarHashParametros(parametros);
        byte[] retorno = chamarServicoRestPost(URL_CALCULAR_MULTA_DARF_AUXILIO, parametros, hashParametros);
        String json = StringUtils.newStringUtf8(retorno).trim();
        if (ConstantesGlobaisIRPF.VERSAO_TESTES) {
            System.out.println("Parametros: " + parametros.toString());
            System.out.println("Retorno: " + json);
        }

        Gson gson = new Gson();

        RetornoDarf retornoBarramento;
        try {
            retornoBarramento = gson.fromJson(json, RetornoDarf.class);
        } catch (Exception e) {
            RetornoBarramento retornoErro = new RetornoBarramento();
            retornoErro.setCodigoRetorno(RETORNO_ERRO);
            retornoErro.setMensagemRetorno(MensagemUtil.getMensagem("erro_generico_calcula_multa_darf_auxilio"));
            retornoErro.setException("Erro durante consulta ao DARF Auxilio. [Retorno:" + json + "]");
            e.printStackTrace();
            throw new BarramentoException(retornoErro);
        }

        if (retornoBarramento.getCodigoRetorno().equals(RETORNO_OK)) {
            return retornoBarramento;
        } else {
            throw new BarramentoException(retornoBarramento);
        }
    }

    /**
     * Gets the evaluation link for a user who is not logged in; protocolo is appended to the query
     * without encoding.
     */
    public static RetornoBarramento obterLinkAvaliacaoUsuarioAnonimo(String protocolo) throws BarramentoException {
        String url = URL_AVALIACAO_USR_ANONIMO + "?protocolo=" + protocolo;
        byte[] retorno = chamarServicoRestGet(url, null, null);
        String json = StringUtils.newStringUtf8(retorno).trim();
        if (ConstantesGlobaisIRPF.VERSAO_TESTES) {
            System.out.println("Retorno: " + json);
        }

        Gson gson = new Gson();
        RetornoBarramento retornoBarramento = gson.fromJson(json, RetornoBarramento.class);
        if (retornoBarramento.getCodigoRetorno().equals(RETORNO_OK)) {
            return retornoBarramento;
        } else {
            throw new BarramentoException(retornoBarramento);
        }
    }

    /**
     * Logged-in variant: sends the login token as Authorization and returns the whole envelope on
     * RETORNO_OK.
     */
    public static RetornoBarramento obterLinkAvaliacaoUsuarioLogado(String protocolo) throws BarramentoException, AplicacaoException {
        String url = URL_AVALIACAO_USR_LOGADO + "?protocolo=" + protocolo;
        HttpURLConnection con = getURLConnection(url);
        con.setRequestProperty("Authorization", token);
        byte[] retorno = chamarServicoRest(con, "GET", null, null);
        String json = StringUtils.newStringUtf8(retorno).trim();
        if (ConstantesGlobaisIRPF.VERSAO_TESTES) {
            System.out.println("Retorno: " + json);
        }

        Gson gson = new Gson();
        RetornoBarramento retornoBarramento = gson.fromJson(json, RetornoBarramento.class);
        if (retornoBarramento.getCodigoRetorno().equals(RETORNO_OK)) {
            return retornoBarramento;
        } else {
            throw new BarramentoException(retornoBarramento);
        }
    }

    /**
     * Thin wrappers that fix the HTTP method; both return bytes and never throw.
     */
    private static byte[] chamarServicoRestGet(String url, Map<String, String> parametros, String hash) {
        return chamarServicoRest("GET", url, parametros, hash);
    }

    private static byte[] chamarServicoRestPost(String url, Map<String, String> parametros, String hash) {
        return chamarServicoRest("POST", url, parametros, hash);
    }

    /**
     * Opens a connection for url, delegates the exchange and always disconnects; a bad URL or
     * failure to open yields error JSON with code 99 and the nuvem.erro.inesperado message instead
     * of an exception.
     */
    private static byte[] chamarServicoRest(String method, String url, Map<String, String> parametros, String hash) {
        HttpURLConnection con = null;

        try {
            URL obj = new URL(url);
            System.out.println("URL: " + obj);
            con = getURLConnection(obj);
            // The finally block runs after the reply bytes are fully read, so disconnecting cannot
            // cut off the returned data.
            return chamarServicoRest(con, method, parametros, hash);
        } catch (IOException e) {
            LogPPGD.erro(e.getMessage());
            e.printStackTrace();
            String msgErro = MensagemUtil.getMensagem("nuvem.erro.inesperado");
            RetornoBarramento retornoBarramento = new RetornoBarramento();
            retornoBarramento.setCodigoRetorno(RETORNO_ERRO);
            retornoBarramento.setMensagemRetorno(msgErro);
            return StringUtils.getBytesUtf8((new Gson()).toJson(retornoBarramento));
        } finally {
            if (con != null) {
                con.disconnect();
            }

        }
    }

    /**
     * Performs one request on an unconnected HttpURLConnection. Returns the exact body of a 200
     * reply; in every other case, whether another status, a write or read error or any Throwable,
     * returns the UTF-8 JSON of a RetornoBarramento with code 99, whose message tells a 5xx status
     * apart from the rest and whose exception field holds the error body when it could be read.
     */
    private static byte[] chamarServicoRest(HttpURLConnection con, String method, Map<String, String> parametros, String hash) {
        byte[] retorno = null;
        RetornoBarramento retornoBarramento = new RetornoBarramento();

        try {
            boolean first = true;
            StringBuilder urlParameters = null;
            // Parameters are joined as name=value&name=value with no encoding; callers encode text
            // values beforehand. Example: {a=1, b=x} becomes "a=1&b=x". Null or empty parameters
            // mean no body.
            if (parametros != null && !parametros.isEmpty()) {
                urlParameters = new StringBuilder();

                for (String nomeParametro : parametros.keySet()) {
                    if (first) {
                        first = false;
                    } else {
                        urlParameters.append("&");
                    }

                    String valorParametro = parametros.get(nomeParametro);
                    urlParameters.append(nomeParametro).append("=").append(valorParametro);
                }
            }

            // Headers must all be set before getOutputStream or getResponseCode connects, after
            // which they can no longer be changed.
            con.setRequestMethod(method);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("charset", "iso-8859-1");
            if (urlParameters != null) {
                // Content-Length counts the bytes of the body string, which matches the bytes
                // written while callers send only percent-encoded or ASCII text.
                con.setRequestProperty("Content-Length", Integer.toString(urlParameters.toString().getBytes().length));
            }

            if (hash != null) {
                con.setRequestProperty("hash", hash);
            }

            // versao_pgd and exercicio go as headers on every request, with or without parameters.
            con.setRequestProperty("versao_pgd", versaoPGD);
            con.setRequestProperty("exercicio", ConstantesGlobais.EXERCICIO);
            con.setDoOutput(true);
            // The output stream is opened only when there is a body; every GET in this class
            // passes null parameters, so a GET never opens it, which in HttpURLConnection would
            // switch the method to POST.
            if (urlParameters != null) {
                try {
                    DataOutputStream wr = new DataOutputStream(con.getOutputStream());

                    // On a write error the stream is still closed, and a failure while closing is
                    // attached as suppressed to the write error.
                    try {
                        wr.writeBytes(urlParameters.toString());
                        wr.flush();
                    } catch (Throwable erroEscrita) {
                        try {
                            wr.close();
                        } catch (Throwable erroFechamento) {
                            erroEscrita.addSuppressed(erroFechamento);
                        }

                        throw erroEscrita;
                    }

                    wr.close();
                } catch (Exception e) {
                    // Any write failure becomes AplicacaoException, whose message the catch below
                    // puts into the returned envelope.
                    throw new AplicacaoException("nuvem.erro.inesperado", e);
                }
            }

            // getResponseCode is what sends the request and waits for the status line.
            int responseCode = con.getResponseCode();
            BufferedInputStream bis;
            Throwable erroPrincipal;
            int read;
            if (responseCode == 200) {
                bis = new BufferedInputStream(con.getInputStream());
                erroPrincipal = null;

                try {
                    ByteArrayOutputStream baf = new ByteArrayOutputStream(50);

                    try {
                        // The body is copied in 512-byte chunks until read returns -1.
                        int bufSize = 512;
                        byte[] buffer = new byte[bufSize];

                        while((read = bis.read(buffer)) != -1) {
                            baf.write(buffer, 0, read);
                        }

                        retorno = baf.toByteArray();
                    } catch (Throwable erroLeitura) {
                        erroPrincipal = erroLeitura;
                        throw erroLeitura;
                    } finally {
                        // A close failure is added as suppressed when reading already failed, and
                        // is thrown itself otherwise.
                        if (baf != null) {
                            if (erroPrincipal != null) {
                                try {
                                    baf.close();
                                } catch (Throwable erroFechamento) {
                                    erroPrincipal.addSuppressed(erroFechamento);
                                }
                            } else {
                                baf.close();
                            }
                        }

                    }
                } catch (Throwable erroStream) {
                    erroPrincipal = erroStream;
                    throw erroStream;
                } finally {
                    if (bis != null) {
                        if (erroPrincipal != null) {
                            try {
                                bis.close();
                            } catch (Throwable erroFechamento) {
                                erroPrincipal.addSuppressed(erroFechamento);
                            }
                        } else {
                            bis.close();
                        }
                    }

                }

                // Only a 200 returns the body unchanged; any other status falls through to the
                // error envelope.
                return retorno;
            } else {
                // The error body becomes the envelope's exception text; if the service sent none,
                // reading fails and the catch below sets the generic message instead.
                bis = new BufferedInputStream(con.getErrorStream());
                erroPrincipal = null;

                try {
                    ByteArrayOutputStream baf = new ByteArrayOutputStream(50);

                    try {
                        int bufSize = 512;
                        byte[] buffer = new byte[bufSize];

                        while((read = bis.read(buffer)) != -1) {
                            baf.write(buffer, 0, read);
                        }

                        // The error body is decoded with the platform default charset.
                        retornoBarramento.setException(new String(baf.toByteArray()));
                    } catch (Throwable erroLeitura) {
                        erroPrincipal = erroLeitura;
                        throw erroLeitura;
                    } finally {
                        if (baf != null) {
                            if (erroPrincipal != null) {
                                try {
                                    baf.close();
                                } catch (Throwable erroFechamento) {
                                    erroPrincipal.addSuppressed(erroFechamento);
                                }
                            } else {
                                baf.close();
                            }
                        }

                    }
                } catch (Throwable erroStream) {
                    erroPrincipal = erroStream;
                    throw erroStream;
                } finally {
                    if (bis != null) {
                        if (erroPrincipal != null) {
                            try {
                                bis.close();
                            } catch (Throwable erroFechamento) {
                                erroPrincipal.addSuppressed(erroFechamento);
                            }
                        } else {
                            bis.close();
                        }
                    }

                }
            }

            // códigos 5xx indicam indisponibilidade do serviço
            if (responseCode / 100 == 5) {
                // Status / 100 == 5 picks out 5xx: 503 gives 5 and gets the service unavailable
                // message, while 404 gives 4 and gets the generic one.
                retornoBarramento.setMensagemRetorno(MensagemUtil.getMensagem("nuvem.erro.servico_indisponivel"));
            } else {
                retornoBarramento.setMensagemRetorno(MensagemUtil.getMensagem("nuvem.erro.inesperado"));
            }
        } catch (AplicacaoException e) {
            // The message comes from the AplicacaoException raised for a write failure.
            LogPPGD.erro(e.getMessage());
            e.printStackTrace();
            retornoBarramento.setMensagemRetorno(e.getMessage());
        } catch (Throwable e) {
            // Any other failure, such as a failed connection or an unreadable stream, gets the
            // generic message.
            LogPPGD.erro(e.getMessage());
            e.printStackTrace();
            retornoBarramento.setMensagemRetorno(MensagemUtil.getMensagem("nuvem.erro.inesperado"));
        }

        // Reached by every path except a 200 reply, so code 99 marks all of them.
        retornoBarramento.setCodigoRetorno(RETORNO_ERRO);
        return StringUtils.getBytesUtf8((new Gson()).toJson(retornoBarramento));
    }

    /**
     * Wraps URL parsing and opening; a malformed URL or an open failure becomes AplicacaoException
     * saying the service cannot be reached.
     */
    private static HttpURLConnection getURLConnection(String url) throws AplicacaoException {
        try {
            return getURLConnection(new URL(url));
        } catch (IOException e) {
            throw new AplicacaoException("Não é possível conectar ao serviço.", e, false);
        }
    }

    /**
     * openConnection only creates the connection object; nothing reaches the network until a
     * stream or the response code is requested. The cast holds for http and https URLs.
     */
    private static HttpURLConnection getURLConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    private static void verificarVersaoJava() throws AplicacaoException {
        try {
            PGDAb.verificaVersaoMinimaJava();
        } catch (Exception e) {
            throw new AplicacaoException(e.getMessage());
        }
    }

    /**
     * null until a login succeeds and again after logout.
     */
    public static UsuarioLogado getUsuarioLogado() {
        return usuarioLogado;
    }
}
