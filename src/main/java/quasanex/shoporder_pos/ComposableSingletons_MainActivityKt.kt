package quasanex.shoporder_pos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * MainActivity 에서 쓰는 상수 컴포저블 람다들입니다.
 */
internal object ComposableSingletons_MainActivityKt {

    /**
     * POS 서버 URL 설정 제목 텍스트
     */
    val settingsTitle: @Composable () -> Unit = {
        Text("POS 서버 URL 설정")
    }

    /**
     * 저장 Button 의 내용
     */
    val saveButtonContent: @Composable RowScope.() -> Unit = {
        Text("저장 및 이동")
    }

    /**
     * 취소 TextButton 의 내용
     */
    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("취소")
    }
}
