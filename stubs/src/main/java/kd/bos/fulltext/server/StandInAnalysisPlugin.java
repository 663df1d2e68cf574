// Replaces analysis parts of the search server that no registry serves: the IK plug-in's names and
// two parts of the analysis-common module.
package kd.bos.fulltext.server;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.elasticsearch.index.analysis.AnalyzerProvider;
import org.elasticsearch.index.analysis.StandardAnalyzerProvider;
import org.elasticsearch.index.analysis.StandardTokenizerFactory;
import org.elasticsearch.index.analysis.TokenFilterFactory;
import org.elasticsearch.index.analysis.TokenizerFactory;
import org.elasticsearch.indices.analysis.AnalysisModule.AnalysisProvider;
import org.elasticsearch.plugins.AnalysisPlugin;
import org.elasticsearch.plugins.Plugin;

/**
 * Registers the analyzers and tokenizers {@code ik_smart} and {@code ik_max_word} over the standard
 * ones (Chinese text is split one token a character, not by the IK dictionary), and the
 * {@code keyword} tokenizer and {@code lowercase} filter that the code's default index settings use.
 */
public class StandInAnalysisPlugin extends Plugin implements AnalysisPlugin {
    private static final String[] IK_NAMES = {"ik_smart", "ik_max_word"};

    @Override
    public Map<String, AnalysisProvider<AnalyzerProvider<? extends Analyzer>>> getAnalyzers() {
        Map<String, AnalysisProvider<AnalyzerProvider<? extends Analyzer>>> map = new HashMap<>();
        for (String name : IK_NAMES) {
            map.put(name, StandardAnalyzerProvider::new);
        }
        return map;
    }

    @Override
    public Map<String, AnalysisProvider<TokenizerFactory>> getTokenizers() {
        Map<String, AnalysisProvider<TokenizerFactory>> map = new HashMap<>();
        for (String name : IK_NAMES) {
            map.put(name, StandardTokenizerFactory::new);
        }
        // Unlike Elasticsearch's keyword tokenizer, this ignores the buffer_size setting.
        map.put("keyword", (indexSettings, env, name, settings) -> TokenizerFactory.newFactory(name, KeywordTokenizer::new));
        return map;
    }

    @Override
    public Map<String, AnalysisProvider<TokenFilterFactory>> getTokenFilters() {
        // Unlike Elasticsearch's lowercase filter, this ignores the language setting.
        return Map.of("lowercase", (indexSettings, env, name, settings) -> new TokenFilterFactory() {
            @Override
            public String name() {
                return name;
            }

            @Override
            public TokenStream create(TokenStream tokenStream) {
                return new LowerCaseFilter(tokenStream);
            }
        });
    }
}
