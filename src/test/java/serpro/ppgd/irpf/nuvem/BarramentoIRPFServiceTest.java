/*
 * Exercises the REST client against ServidorBarramento, started in the same JVM on the port of the
 * url_base_rest property. The server is fed from a temporary folder holding access codes, a
 * carnê-leão file and a prefilled declaration. Logging in goes through the client's local HTTP
 * server on port 9991 and the back end's redirect, and it sets a logged-in user held statically by
 * BarramentoIRPFService. Every test that logs in therefore logs out again, so the next test starts
 * logged out. Refusals arrive as BarramentoException and are checked by return code and message
 * text.
 */
package serpro.ppgd.irpf.nuvem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import barramento.ServidorBarramento;
import jsignnet.crypto.X509CertificadoWrapper;
import serpro.ppgd.irpf.IRPFFacade;
import serpro.ppgd.irpf.IdentificadorDeclaracao;
import serpro.ppgd.irpf.exception.BarramentoException;
import serpro.ppgd.negocio.Valor;

public class BarramentoIRPFServiceTest {

    /**
     * Read from a system property that must be set outside the test. Its port is where the back
     * end is started.
     */
    private static final String BASE = System.getProperty("url_base_rest");

    private static final String CPF = "12345678909";

    @BeforeClass
    public static void iniciarBarramento() throws Exception {
        File dados = Files.createTempDirectory("barramento").toFile();
        // Each line maps a CPF to the code and secret that the carnê-leão test sends, separated by
        // ";".
        escrever(new File(dados, "acessos.properties"), CPF + "=ABC123;segredo\n11144477735=XYZ789;outra\n");
        // Carnê-leão data exists only for CPF, year 2022. 11144477735 has credentials but no data.
        escrever(new File(dados, "carneleao/" + CPF + "-2022.json"), "{\"registro01\": {\"nrReg\": \"01\", \"nrCpf\": \"" + CPF + "\", \"nmNome\": \"Fulano de Tal\"}}");
        // The prefilled data for 2023 holds only the income that prePreenchidaSoComLogin looks
        // for.
        escrever(new File(dados, "prepreenchida/" + CPF + "-2023.json"), "{\"rendimentosTributaveis\": \"50.000,00\"}");
        ServidorBarramento.iniciar(new URL(BASE).getPort(), dados);
        IRPFFacade.getInstancia().setIdDeclaracaoAberto(new IdentificadorDeclaracao(CPF, "0000000000"));
    }

    @AfterClass
    public static void pararBarramento() {
        // Logs out before stopping, so no user stays logged in after the class.
        BarramentoIRPFService.logout();
        ServidorBarramento.parar();
    }

    private static void escrever(File arquivo, String texto) throws Exception {
        // Creates subfolders such as carneleao/ on demand.
        arquivo.getParentFile().mkdirs();
        Files.write(arquivo.toPath(), texto.getBytes(StandardCharsets.UTF_8));
    }

    private static String get(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // HttpURLConnection throws IOException on an error status, so this method returns only the
        // bodies of successful answers.
        return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Login como o navegador o faz: o programa manda ao formulario, o envio volta ao programa.
     */
    private static void entrar(String nome) throws Exception {
        CountDownLatch sucesso = new CountDownLatch(1);
        // The success callback counts the latch down. The error callback does nothing here.
        BarramentoIRPFService.initHTTPLocalhostServer(sucesso::countDown, () -> { }, "estado1");
        try {
            // The local login page must carry the state passed above.
            assertTrue(get("http://localhost:9991/irpf/login").contains("value='estado1'"));
            // The back end's redirect carries the same state plus the user's CPF and URL-encoded
            // name, and it must answer "Acesso autorizado". The success callback is then expected
            // within 10 seconds.
            assertTrue(get(BASE + "/login/redirect?exercicio=2023&state=estado1&cpf=" + CPF + "&nome=" + URLEncoder.encode(nome, StandardCharsets.UTF_8))
                    .contains("Acesso autorizado"));
            assertTrue(sucesso.await(10, TimeUnit.SECONDS));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server on port 9991
            // running into the next login.
            BarramentoIRPFService.stopHTTPLocalhostServer();
        }
    }

    /**
     * Only a BarramentoException counts as a refusal. Any other exception escapes and fails the
     * test, and a normal return fails through fail().
     */
    private static void assertRecusa(String codigo, String mensagem, Chamada chamada) throws Exception {
        try {
            chamada.executar();
            fail("chamada aceita");
        } catch (BarramentoException e) {
            assertEquals(codigo, e.getCodigoRetorno());
            assertTrue(e.getMessage(), e.getMessage().contains(mensagem));
        }
    }

    private interface Chamada {
        void executar() throws Exception;
    }

    @Test
    public void loginGovBrComEstadoCertoEErrado() throws Exception {
        entrar("Fulano de Tal");
        assertEquals(CPF, BarramentoIRPFService.getUsuarioLogado().getCpf());
        assertEquals("Fulano de Tal", BarramentoIRPFService.getUsuarioLogado().getNome());

        CountDownLatch erro = new CountDownLatch(1);
        // A second server, started with state "estado2", receives a request with state "outro".
        // The page must say "Acesso não autorizado", and the error callback must fire.
        BarramentoIRPFService.initHTTPLocalhostServer(() -> { }, erro::countDown, "estado2");
        try {
            assertTrue(get("http://localhost:9991/irpf/login?code=x&state=outro").contains("Acesso não autorizado"));
            assertTrue(erro.await(10, TimeUnit.SECONDS));
        } finally {
            BarramentoIRPFService.stopHTTPLocalhostServer();
        }

        BarramentoIRPFService.logout();
        assertNull(BarramentoIRPFService.getUsuarioLogado());
    }

    @Test
    public void carneLeaoComLoginOuCodigoDeAcesso() throws Exception {
        entrar("Fulano de Tal");
        assertEquals("Fulano de Tal", BarramentoIRPFService.importarCarneLeaoComLoginGovBr(CPF).getRegistro01().getNmNome());
        BarramentoIRPFService.logout();
        // Once logged out, the same call is refused with code 99.
        assertRecusa("99", "não autorizado", () -> BarramentoIRPFService.importarCarneLeaoComLoginGovBr(CPF));

        // With the access code and secret from acessos.properties, no login is needed. A wrong
        // secret gives code 99.
        assertEquals("01", BarramentoIRPFService.importarCarneLeaoComCodigoAcesso(CPF, CPF, "ABC123", "segredo").getRegistro01().getNrReg());
        assertRecusa("99", "senha inválidos", () -> BarramentoIRPFService.importarCarneLeaoComCodigoAcesso(CPF, CPF, "ABC123", "errada"));
        // 11144477735 is sent with its own credentials from acessos.properties. Having no
        // carnê-leão file, it is refused with RETORNO_CPF_NAO_EXISTE.
        assertRecusa(BarramentoIRPFService.RETORNO_CPF_NAO_EXISTE, "Não há dados",
                () -> BarramentoIRPFService.importarCarneLeaoComCodigoAcesso("11144477735", CPF, "XYZ789", "outra"));
    }

    @Test
    public void declaracaoSalvaERecuperadaOnline() throws Exception {
        // A minimal DEC text with a header line and a FIM line. The round trip must give back
        // exactly these bytes.
        byte[] dec = ("DEC|2023|" + CPF + "|Fulano de Tal|A|S|O||0000000000\nFIM|1|0\n").getBytes(StandardCharsets.UTF_8);
        String texto = BarramentoIRPFUtil.compactarDeclaracao(new ByteArrayInputStream(dec));

        BarramentoIRPFService.salvarDecOnline(texto, false, "2023", CPF);

        assertArrayEquals(dec, BarramentoIRPFUtil.descompactarDeclaracao(BarramentoIRPFService.recuperarDecOnline("2023", CPF)));
        // A CPF with nothing saved for 2023 is refused with code 94.
        assertRecusa("94", "Não há dados", () -> BarramentoIRPFService.recuperarDecOnline("2023", "11144477735"));
    }

    @Test
    public void prePreenchidaSoComLogin() throws Exception {
        entrar("Fulano de Tal");
        // Returns the prefilled file's content, which carries "50.000,00".
        assertTrue(BarramentoIRPFService.obterPrePreenchida(CPF).getConteudo().contains("50.000,00"));
        BarramentoIRPFService.logout();
        assertRecusa("99", "não autorizado", () -> BarramentoIRPFService.obterPrePreenchida(CPF));
    }

    @Test
    public void tokenDoCertificadoEAssinatura() throws Exception {
        String token = BarramentoIRPFService.obterTokenAcessoCertificado("2023");
        // Two requests for the same year must give different tokens.
        assertNotEquals(token, BarramentoIRPFService.obterTokenAcessoCertificado("2023"));

        KeyPair chaves = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name nome = new X500Name("CN=Fulano de Tal:" + CPF);
        // A self-signed RSA certificate for "Fulano de Tal:" plus the CPF, valid for one day
        // (86400000 ms) from now.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(nome, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), nome, chaves.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(chaves.getPrivate())));
        // Stored as PKCS12 under alias a1, protected by the same password that is later given to
        // X509CertificadoWrapper.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("a1", chaves.getPrivate(), "senha".toCharArray(), new Certificate[]{cert});
        File p12 = File.createTempFile("certificado", ".p12");
        try (FileOutputStream os = new FileOutputStream(p12)) {
            ks.store(os, "senha".toCharArray());
        }

        String assinatura = BarramentoIRPFService.gerarAssinaturaBase64(new X509CertificadoWrapper(p12, "senha"), token.getBytes(StandardCharsets.UTF_8));

        // The Base64 signature must decode to CMS signed data. Its first signer must verify
        // against the certificate, and its embedded content must be the token's bytes, so the
        // signature carries the token itself.
        CMSSignedData cms = new CMSSignedData(Base64.decodeBase64(assinatura));
        SignerInformation assinante = cms.getSignerInfos().getSigners().iterator().next();
        assertTrue(assinante.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        assertArrayEquals(token.getBytes(StandardCharsets.UTF_8), (byte[]) cms.getSignedContent().getContent());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void captchaImagemESom() throws Exception {
        Captcha captcha = BarramentoIRPFService.obterCaptcha();

        // A non-null image means ImageIO recognised the decoded bytes as an image.
        assertNotNull(ImageIO.read(new ByteArrayInputStream(Base64.decodeBase64(captcha.getCaptcha()))));
        // Six digits of 3200 frames each. In the barramento back end, each digit is 0.3 s of tone
        // and 0.1 s of silence at 8000 samples a second, which is 2400 + 800 frames.
        assertEquals(6 * 3200, AudioSystem.getAudioInputStream(new ByteArrayInputStream(BarramentoIRPFService.obterCaptchaSom(captcha.getToken()))).getFrameLength());
    }

    @Test
    public void darfsTrazemOsDadosEnviados() throws Exception {
        Date hoje = new Date();
        // One PDF per DARF kind, all with the same name, CPF and amount.
        byte[][] pdfs = {
            BarramentoIRPFService.obterPdfDarfQuota(CPF, "José da Silva", "", "Quota", "", hoje, 2, hoje, null, hoje, 1234.5f),
            BarramentoIRPFService.obterPdfDarfECA(CPF, "José da Silva", "", "ECA", "", hoje, hoje, hoje, 1234.5f, "00000000000191"),
            BarramentoIRPFService.obterPdfDarfIdoso(CPF, "José da Silva", "", "Idoso", "", hoje, hoje, hoje, 1234.5f, "00000000000191"),
            BarramentoIRPFService.obterPdfDarfMaed(CPF, "José da Silva", "", "MAED", "", hoje, hoje, 1234.5f),
            BarramentoIRPFService.obterPdfDarfMaedEspolio(CPF, "José da Silva", "", "MAED", "", hoje, hoje, 1234.5f)};
        for (byte[] pdf : pdfs) {
            String texto = new PDFTextStripper().getText(Loader.loadPDF(pdf));
            // 1234.5f is expected in the extracted text as "1234.50", with a dot and two decimals.
            assertTrue(texto, texto.contains("José da Silva") && texto.contains(CPF) && texto.contains("1234.50"));
        }
    }

    @Test
    public void multaEJurosDoDarfAuxilio() throws Exception {
        // Counts whole months from the start date in the code to today, so the expected interest
        // changes with the day the test runs.
        long meses = ChronoUnit.MONTHS.between(LocalDate.of(2023, 4, 30), LocalDate.now());

        Valor principal = new Valor();
        principal.setConteudo("1.000,00");

        RetornoDarf darf = BarramentoIRPFService.calcularMultaJurosDarfAuxilio("2023", principal);

        // For 1.000,00, the test expects a fine of 200.00 and interest of 10.00 per whole month.
        // For example, 12 months give 120.00 of interest and a total of 1000 + 200 + 120 =
        // 1320.00.
        assertEquals("200.00", darf.getValorMulta());
        assertEquals(meses * 10 + ".00", darf.getValorJuros());
        assertEquals((1200 + meses * 10) + ".00", darf.getValorTotal());
    }

    @Test
    public void linkDeAvaliacaoAnonimoELogado() throws Exception {
        PrintStream saida = System.out;
        ByteArrayOutputStream impresso = new ByteArrayOutputStream();
        // Captures System.out with auto-flush in UTF-8 and restores it in finally, so later output
        // is unaffected even if main throws.
        System.setOut(new PrintStream(impresso, true, "UTF-8"));
        try {
            BarramentoIRPFService.main(new String[0]);
        } finally {
            System.setOut(saida);
        }
        assertTrue(impresso.toString("UTF-8").contains(BASE + "/avaliacao/pagina?protocolo="));

        entrar("Fulano de Tal");
        String link = BarramentoIRPFService.obterLinkAvaliacaoUsuarioLogado("123").getConteudo();
        // The link must work as returned: fetching it gives a page naming protocol 123.
        assertTrue(get(link).contains("protocolo 123"));
        BarramentoIRPFService.logout();
        assertRecusa("99", "não autorizado", () -> BarramentoIRPFService.obterLinkAvaliacaoUsuarioLogado("123"));
    }

    @Test
    public void hashErradoRecusado() throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(BASE + "/salvar/declaracao/" + CPF + "/2023").openConnection();
        con.setRequestMethod("POST");
        // The hash header is computed from "outro" instead of from the body sent, so the back end
        // must refuse the request.
        con.setRequestProperty("hash", BarramentoIRPFUtil.generateHash("outro"));
        con.setDoOutput(true);
        con.getOutputStream().write("dec=abc&inRetificadora=N".getBytes(StandardCharsets.ISO_8859_1));

        // The body is read through getInputStream, so the refusal is expected with a success
        // status. The error is carried in the JSON: code 99 and a message mentioning Hash.
        String json = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertTrue(json, json.contains("\"codigoRetorno\":\"99\"") && json.contains("Hash"));
    }
}
