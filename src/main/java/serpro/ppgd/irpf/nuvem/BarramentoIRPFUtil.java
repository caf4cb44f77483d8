package serpro.ppgd.irpf.nuvem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

import serpro.ppgd.irpf.exception.AplicacaoException;
import serpro.ppgd.irpf.util.ObfuscatedString;
import serpro.ppgd.negocio.util.LogPPGD;

/**
 * Classe utilitária referente ao barramento do IRPF
 */
public final class BarramentoIRPFUtil {
	private static final String HASH_KEY = new ObfuscatedString(new long[]{5248493371353446733L, -1145172901818804059L, 7965234193472123598L}).toString();
	private static final String HASH_ALGORITHM = "HmacSHA1";
	private static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * Construtor privado por que esta classe possui contem apenas metodos utilitarios
	 */
	private BarramentoIRPFUtil() {
	}
	
	/**
	 * Converte da codificacao UTF-8 para ISO
	 * 
	 * @param str
	 *            String a ser convertida
	 * @return texto convertido
	 */
	public static String UTF8toISO(String str) {
		Charset utf8charset = Charset.forName("UTF-8");
		Charset iso88591charset = Charset.forName("ISO-8859-1");

		// UTF-8 bytes of the text; characters outside ISO-8859-1 become '?' on encode.
		ByteBuffer inputBuffer = ByteBuffer.wrap(str.getBytes(utf8charset));

		// decode UTF-8
		CharBuffer data = utf8charset.decode(inputBuffer);

		// encode ISO-8859-1
		ByteBuffer outputBuffer = iso88591charset.encode(data);
		// array() returns the whole backing array, which may be longer than the encoded bytes
		// (limit), so only the first limit() bytes are read back.
		byte[] outputData = outputBuffer.array();

		return new String(outputData, 0, outputBuffer.limit(), iso88591charset);
	}

	/**
	 * Compactando a declaracao e retornando a string compactada obtida
	 * 
	 * @param declaracao
	 *            declaracao a ser compactada
	 * @return declaracao compactada
	 */
	public static String compactarDeclaracao(InputStream declaracao) throws AplicacaoException {
		// Returns null only if the zip block is left without an exception, which cannot happen;
		// normally a URL-safe Base64 string without padding.
		String retorno = null;
		byte[] buffer = new byte[1024];

		try {
			// inicializando as variaveis do sistema
			try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ZipOutputStream zos = new ZipOutputStream(bos);) {

				// inicializando a variavel que ira receber o conteudo do arquivo
				ZipEntry ze = new ZipEntry("declaracao");

				// adicionando o arquivo para ser feito o zip (metadados)
				zos.putNextEntry(ze);

				// fazendo o zip do arquivo
				int len;
				// read() returning 0 also ends the loop; for blocking streams it returns -1 at
				// end, so an empty input gives an empty "declaracao" entry.
				while ((len = declaracao.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}

				// finalizando a compactacao do conteudo
				zos.closeEntry();

				// recuperar o codigo compactado
				retorno = Base64.encodeBase64URLSafeString(bos.toByteArray());
			}
		} catch (IOException e) {
			throw new AplicacaoException("nuvem.erro.compactar.declaracao", e);
		} finally {
			try {
				// The caller's stream is always closed here, on success or failure; close errors
				// are swallowed.
				declaracao.close();
			} catch (IOException e) {
				// ignorar erro
			}
		}

		return retorno;
	}

	/**
	 * Metodo para descomapactar a declaracao
	 * 
	 * @param declaracaoCompactada
	 *            String da declaracao compactada
	 * @return retorna um array de bytes com a declaracao descompactada
	 * 
	 */
	public static byte[] descompactarDeclaracao(String declaracaoCompactada) throws AplicacaoException {
		byte[] buffer = new byte[1024];
		byte[] retorno = null;

		try {
			// inicializando as variaveis do sistema
			try (ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(declaracaoCompactada));
					ZipInputStream zis = new ZipInputStream(bais)) {

				ZipEntry ze;

				// inicializando a variavel de saida, que vai receber o conteudo descompactado
				try (ByteArrayOutputStream baos = new ByteArrayOutputStream();) {

					// percorrendo todos os arquivos do zip
					ze = zis.getNextEntry();

					// All entries are concatenated in order into one byte array; a stream with no
					// entries yields an empty array, not null.
					while (ze != null) {

						// carregando o arquivo
						int len;
						while ((len = zis.read(buffer)) > 0) {
							baos.write(buffer, 0, len);
						}

						// chamando a proxima entrada do ZIP
						ze = zis.getNextEntry();

					}

					// finalizando o ZIP
					zis.closeEntry();

					// carregando a saida para ser retornada
					retorno = baos.toByteArray();

				}

			}
		} catch (IOException e) {
			// The IOException cause is not attached, unlike in compactarDeclaracao.
			throw new AplicacaoException("nuvem.erro.descompactar.declaracao");
		}

		return retorno;

	}
	
	/**
	 * Metodo utilitario pra gerar um hash HMAC SHA1 de uma lista de parametros
	 * 
	 * @param mapParametros
	 *            Mapa contendo uma lista de parametros
	 * @return Retorna o hash gerado a partir dos valores
	 */
	public static String gerarHashParametros(Map<String, String> mapParametros) {
		// Concatenando todos os valores enviados
		StringBuilder parametrosConcatenados = new StringBuilder();

		// Values are joined with no separator and in the map's iteration order, so the hash
		// depends on the Map implementation; {a="1b",c=""} and {a="1",c="b"} give the same input.
		for (String chave : mapParametros.keySet()) {
			parametrosConcatenados.append(mapParametros.get(chave));
		}

		return generateHash(parametrosConcatenados.toString());
	}
	
	/**
	 * Metodo utilitario para gerar um HMAC SHA1 de um texto
	 * 
	 * @param text        Texto a ser gerado o HMAC SHA1
	 * @return Retorna o hash gerado
	 */
	public static String generateHash(String text) {
		// HASH_KEY.getBytes() uses the platform default charset while the text uses UTF-8.
		SecretKeySpec keySpec = new SecretKeySpec(HASH_KEY.getBytes(), HASH_ALGORITHM);

		try {
			// A new Mac per call, since Mac instances are not thread-safe.
			Mac mac = Mac.getInstance(HASH_ALGORITHM);
			mac.init(keySpec);
			byte[] rawMac = mac.doFinal(text.getBytes(DEFAULT_ENCODING));
			byte[] hexBytes = new Hex().encode(rawMac);
			// Lowercase hex of the 20-byte HMAC-SHA1, so always 40 characters.
			return new String(hexBytes, DEFAULT_ENCODING);

		} catch (NoSuchAlgorithmException | InvalidKeyException | IllegalStateException | UnsupportedEncodingException e) {
			LogPPGD.erro(e.getMessage());
		}
		// Returns null when the algorithm or encoding is unavailable; callers must handle it.
		return null;
	}
}
